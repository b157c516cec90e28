package expo.modules.amicall

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Active-call foreground service: shows the ongoing-call notification and,
 * when a React context is available, runs the keep-alive headless task.
 *
 * The microphone/camera foreground types are requested only when the
 * matching runtime permission is granted.
 */
class CallForegroundService : HeadlessJsTaskService() {

  /** Set when the foreground start was refused and the notification was posted on its own. */
  private var postedWithoutForeground = false

  /**
   * A timeout of 0 sets no time limit, and true lets the task run while the app is in the
   * foreground.
   */
  override fun getTaskConfig(intent: Intent): HeadlessJsTaskConfig? =
    HeadlessJsTaskConfig(
      KEEP_ALIVE_TASK,
      Arguments.createMap(),
      0,
      true,
    )

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Start the headless task only when the React context is present.
    try {
      // Without a React context, super is not called and no keep-alive task starts.
      if (reactContext != null) {
        super.onStartCommand(intent, flags, startId)
      }
    } catch (_: Exception) {
      // The foreground notification below is claimed regardless.
    }

    val conversationId = intent?.getStringExtra(EXTRA_CONVERSATION).orEmpty()
    val peerName = intent?.getStringExtra(EXTRA_PEER) ?: "Call"
    val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false
    val notification = OngoingCallNotifier.build(this, conversationId, peerName, video)

    // Below API 29 the service has no type, so 0 is passed.
    var types = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
    if (Build.VERSION.SDK_INT >= 30) {
      // Never request a microphone/camera type the process hasn't been granted.
      if (hasPermission(this, Manifest.permission.RECORD_AUDIO)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      if (video && hasPermission(this, Manifest.permission.CAMERA)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
    }

    try {
      // If the start is refused, the fallback still leaves the call notification visible and then
      // stops the service.
      ServiceCompat.startForeground(this, OngoingCallNotifier.NOTIFICATION_ID, notification, types)
    } catch (e: Exception) {
      // Foreground start refused: show the notification on its own and stop.
      OngoingCallNotifier.post(this, notification)
      postedWithoutForeground = true
      stopSelf()
    }

    // If the process is killed, the service is not recreated; a new start() is needed.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // After a refused start the posted notification stays until stop() clears it.
    if (!postedWithoutForeground) OngoingCallNotifier.cancel(this)
    super.onDestroy()
  }

  companion object {
    private const val KEEP_ALIVE_TASK = "AmiCallKeepAlive"
    private const val EXTRA_CONVERSATION = "conversationId"
    private const val EXTRA_PEER = "peerName"
    private const val EXTRA_VIDEO = "video"

    private fun hasPermission(context: Context, permission: String): Boolean =
      ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun start(context: Context, conversationId: String, peerName: String, video: Boolean) {
      val intent = Intent(context, CallForegroundService::class.java)
        .putExtra(EXTRA_CONVERSATION, conversationId)
        .putExtra(EXTRA_PEER, peerName)
        .putExtra(EXTRA_VIDEO, video)
      try {
        // On API 26+ the service must call startForeground soon after this. onStartCommand always
        // either does so or stops itself.
        ContextCompat.startForegroundService(context, intent)
      } catch (_: Exception) {
        // The service could not be started; show the notification directly.
        OngoingCallNotifier.post(
          context,
          OngoingCallNotifier.build(context, conversationId, peerName, video),
        )
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, CallForegroundService::class.java))
      // Also clears a notification posted by the fallback path when the service never ran.
      OngoingCallNotifier.cancel(context)
    }
  }
}
