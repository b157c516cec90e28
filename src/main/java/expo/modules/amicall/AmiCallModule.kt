package expo.modules.amicall

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import android.util.Rational
import android.view.WindowManager

import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Call plumbing for the JS call screen: the active-call foreground service, the app-in-foreground
 * flag that keeps call pushes from ringing natively, window controls and picture-in-picture.
 *
 * Push cancels reach JS as `onCallCancelled`.
 */
class AmiCallModule : Module() {
  private var pipAutoEnter = false
  private var pipWidth = 0
  private var pipHeight = 0

  /** Installed into CallRingState on create: a push cancel becomes an `onCallCancelled` event. */
  val cancelListener: (String, String?) -> Unit = { conversationId, invitationId ->
    sendEvent("onCallCancelled", bundleOf("conversationId" to conversationId, "invitationId" to invitationId))
  }

  override fun definition() = ModuleDefinition {
    Name("AmiCall")

    Events("onCallCancelled")

    OnCreate(WebRtcOptionsSetup(this@AmiCallModule))

    Function("setAppInForeground") { inForeground: Boolean ->
      AppInForegroundSetter().invoke(arrayOf(inForeground))
    }

    Function("startCallService") { conversationId: String, peerName: String, video: Boolean ->
      appContext.reactContext?.let { CallForegroundService.start(it, conversationId, peerName, video) }
    }

    Function("stopCallService") {
      appContext.reactContext?.let { CallForegroundService.stop(it) }
    }

    // The ringing notification is insistent; once JS takes the call up, this stops it.
    Function("dismissIncomingCall") {
      appContext.reactContext?.let { IncomingCallNotifier.cancel(it) }
    }

    // Window changes run on the activity's UI thread.
    Function("setKeepScreenOn") { keepOn: Boolean ->
      appContext.currentActivity?.let { it.runOnUiThread(KeepScreenOnTask(this@AmiCallModule, it, keepOn)) }
    }

    Function("setShowOverLockScreen") { enabled: Boolean ->
      appContext.currentActivity?.let { it.runOnUiThread(ShowOverLockScreenTask(this@AmiCallModule, it, enabled)) }
    }

    Function("setNavigationBarStyle") { darkButtons: Boolean ->
      appContext.currentActivity?.let { it.runOnUiThread(NavigationBarStyleTask(this@AmiCallModule, it, darkButtons)) }
    }

    Function("setPictureInPictureParams") { autoEnter: Boolean, width: Int, height: Int ->
      pipAutoEnter = autoEnter
      pipWidth = width
      pipHeight = height
      appContext.currentActivity?.let { it.runOnUiThread(PictureInPictureTask(it, this@AmiCallModule)) }
    }
  }

  fun applyKeepScreenOn(activity: Activity, keepOn: Boolean) {
    val flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    if (keepOn) activity.window.addFlags(flag) else activity.window.clearFlags(flag)
  }

  fun applyShowOverLockScreen(activity: Activity, enabled: Boolean) {
    if (Build.VERSION.SDK_INT >= 27) {
      activity.setShowWhenLocked(enabled)
      activity.setTurnScreenOn(enabled)
    } else {
      @Suppress("DEPRECATION")
      val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      if (enabled) activity.window.addFlags(flags) else activity.window.clearFlags(flags)
    }
  }

  /** Dark buttons need a light navigation bar appearance. */
  fun applyNavigationBarStyle(activity: Activity, darkButtons: Boolean) {
    WindowCompat.getInsetsController(activity.window, activity.window.decorView)
      .isAppearanceLightNavigationBars = darkButtons
  }

  /** The last params set from JS; auto-enter exists from API 31. */
  fun buildParams(): PictureInPictureParams =
    PictureInPictureParams.Builder()
      .setAspectRatio(Rational(pipWidth, pipHeight))
      .apply { if (Build.VERSION.SDK_INT >= 31) setAutoEnterEnabled(pipAutoEnter) }
      .build()
}
