package expo.modules.amicall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

/**
 * Shows the high-priority incoming call notification with Accept / Decline actions.
 *
 * The notification deep-links into `amiconnect:///call-action`.
 */
object IncomingCallNotifier {
  /**
   * The missed call notification posts under NOTIFICATION_ID + 1 (7302), so both ids are taken
   * here.
   */
  const val NOTIFICATION_ID = 7301
  private const val CHANNEL_ID = "incoming-calls-v2"

  /**
   * Channels left behind by earlier releases. A channel's sound and importance
   * cannot change after creation, so old channels are deleted and replaced by
   * [CHANNEL_ID].
   */
  private val LEGACY_CHANNEL_IDS = listOf("incoming-calls-v1")
  /**
   * After 45 s the system removes the ringing notification, which also stops the insistent sound.
   */
  private const val RING_TIMEOUT_MS = 45_000L
  private const val TAG = "AmiIncomingCall"

  fun show(
    context: Context,
    conversationId: String,
    callerName: String,
    isVideo: Boolean,
    invitationId: String? = null,
  ) {
    // The channel must exist before posting on Android 8 and later.
    ensureChannel(context)

    // Tap, Accept and Decline all open the app through the call-action deep link.
    val contentIntent = actionIntent(context, "show", conversationId, invitationId, requestCode = 1)
    val acceptIntent = actionIntent(context, "answer", conversationId, invitationId, requestCode = 2)
    val declineIntent = actionIntent(context, "decline", conversationId, invitationId, requestCode = 3)

    val caller = Person.Builder().setName(callerName).setImportant(true).build()

    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(notificationIcon(context))
      .setColor(0xFF0878F9.toInt())
      .setContentTitle(callerName)
      .setContentText(if (isVideo) "Incoming video call" else "Incoming voice call")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(true)
      .setTimeoutAfter(RING_TIMEOUT_MS)
      .setContentIntent(contentIntent)
      .setFullScreenIntent(contentIntent, true)
      .setStyle(
        NotificationCompat.CallStyle
          .forIncomingCall(caller, declineIntent, acceptIntent)
          .setIsVideo(isVideo),
      )

    val notification = builder.build()
    // Keep the sound repeating until the notification is cancelled or times out.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT

    // These are recorded before posting, so cancelAsMissed can match this call even when notify
    // throws.
    CallRingState.notificationConversationId = conversationId
    CallRingState.notificationInvitationId = invitationId
    CallRingState.notificationCallerName = callerName
    CallRingState.notificationIsVideo = isVideo

    try {
      NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    } catch (error: Throwable) {
      // Posting may fail, e.g. when notifications are not permitted.
      Log.w(TAG, "Could not show the incoming call notification", error)
    }
  }

  /**
   * Caller name and video flag are left as they were, and the next show() overwrites them.
   */
  fun cancel(context: Context) {
    // Clearing the identity keeps a later cancel from matching a stale call.
    CallRingState.notificationConversationId = null
    CallRingState.notificationInvitationId = null
    NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
  }

  /**
   * Retires the ringing notification and, when it belonged to [conversationId],
   * replaces it with a missed call notification. Does nothing when [invitationId]
   * names a different invitation than the one ringing.
   */
  fun cancelAsMissed(context: Context, conversationId: String, invitationId: String? = null) {
    val expected = CallRingState.notificationInvitationId
    // A missing id on either side counts as a match, so only two known, differing ids block the
    // cancel.
    val resolved = invitationId == null || expected == null || expected == invitationId
    if (!resolved) return
    // This is read before cancel(), which clears the conversation id.
    val sameConversation = CallRingState.notificationConversationId == conversationId
    val callerName = CallRingState.notificationCallerName ?: "Connect"
    val isVideo = CallRingState.notificationIsVideo
    // The ringing notification goes even for another conversation, but only a matching one gets a
    // missed call.
    cancel(context)
    if (!sameConversation) return

    ensureMissedChannel(context)
    // Tapping the missed call opens the conversation in the app.
    val deepLink = Uri.parse("amiconnect:///conversation/${Uri.encode(conversationId)}")
    // Without a launch intent, a bare intent carrying only the deep link is used.
    val launch = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
      .setAction(Intent.ACTION_VIEW)
      .setData(deepLink)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    val contentIntent = PendingIntent.getActivity(
      context, 4, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val notification = NotificationCompat.Builder(context, MISSED_CHANNEL_ID)
      .setSmallIcon(notificationIcon(context))
      .setColor(0xFF0878F9.toInt())
      .setContentTitle(callerName)
      .setContentText(if (isVideo) "Missed video call" else "Missed voice call")
      .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setAutoCancel(true)
      .setContentIntent(contentIntent)
      .build()

    try {
      // A separate id keeps the missed call visible after the ringing one is cancelled, and a
      // newer missed call replaces it.
      NotificationManagerCompat.from(context).notify(NOTIFICATION_ID + 1, notification)
    } catch (error: Throwable) {
      Log.w(TAG, "Could not show the missed call notification", error)
    }
  }

  /**
   * The app's drawable named notification_icon (from its notification settings) when it has one,
   * else the app's own icon.
   */
  fun notificationIcon(context: Context): Int =
    context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
      .takeIf { it != 0 } ?: context.applicationInfo.icon

  /** Channel for missed calls, at default importance. */
  private const val MISSED_CHANNEL_ID = "missed-calls"

  private fun ensureMissedChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is left as is, because its importance and sound cannot be changed once
    // created.
    if (manager.getNotificationChannel(MISSED_CHANNEL_ID) != null) return
    manager.createNotificationChannel(
      NotificationChannel(MISSED_CHANNEL_ID, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT)
        .apply { description = "Calls you did not answer" },
    )
  }

  internal fun actionIntent(
    context: Context,
    action: String,
    conversationId: String,
    invitationId: String?,
    requestCode: Int,
  ): PendingIntent {
    // The parameter is omitted when there is no invitation id, and Uri.encode escapes characters
    // such as & and =.
    val invitationQuery = invitationId?.let { "&invitationId=${Uri.encode(it)}" }.orEmpty()
    val deepLink =
      Uri.parse("amiconnect:///call-action?action=$action&conversationId=${Uri.encode(conversationId)}$invitationQuery")
    val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
      .setAction(Intent.ACTION_VIEW)
      .setData(deepLink)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    return PendingIntent.getActivity(
      context,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun ensureChannel(context: Context) {
    // Notification channels exist only from Android 8.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Delete legacy channels on every show, one at a time, ignoring failures.
    for (legacy in LEGACY_CHANNEL_IDS) {
      runCatching { manager.deleteNotificationChannel(legacy) }
    }

    // Changing any setting below needs a new CHANNEL_ID, with the old one added to
    // LEGACY_CHANNEL_IDS.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return

    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "Rings for incoming voice and video calls"
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        enableVibration(true)
        // 800 ms on / 800 ms off, starting instantly.
        vibrationPattern = longArrayOf(0, 800, 800)
        setBypassDnd(true)
        setSound(
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        )
      },
    )
  }
}
