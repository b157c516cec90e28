/*
 * Drives AmiCallModule through an installed AppContext under Robolectric and checks what each JS
 * function leaves behind: started and stopped services, posted or cancelled notifications, window
 * flags and picture-in-picture params. The call service tests pick up the module's service intent
 * and run it by hand through startService, then read the foreground type, notification and
 * headless tasks it produced. The ringing tests go through the shared push helper and so depend on
 * CallRingState, whose static fields carry over between tests and are reset before each one.
 */
package expo.modules.amicall

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Rational
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.view.WindowCompat
import com.facebook.react.HeadlessJsTaskService
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AmiCallModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val app = activity.application
  private val module = AmiCallModule()
  /**
   * Installing runs the module's OnCreate, so WebRTC setup and the cancel listener are in place
   * before any test body runs; call invokes the module's JS functions by name.
   */
  private val call = AppContext(app, activity).install(module)
  private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @Before
  fun reset() {
    // CallRingState and HeadlessJsTaskService hold static state, so without this reset a
    // foreground flag, a ringing notification or a started task from one test would change the
    // outcome of the next.
    CallRingState.appInForeground.set(false)
    IncomingCallNotifier.cancel(app)
    HeadlessJsTaskService.runningContext = null
    HeadlessJsTaskService.startedTasks.clear()
  }

  private fun startService(): Service {
    // Robolectric only records the intent that startCallService sends; this pops it, checks that
    // it targets CallForegroundService, and drives create and onStartCommand so the service
    // actually runs.
    val intent = shadowOf(app).nextStartedService
    assertEquals(CallForegroundService::class.java.name, intent.component!!.className)
    return Robolectric.buildService(CallForegroundService::class.java, intent).create().startCommand(0, 1).get()
  }

  @Test
  fun startCallServiceRunsTheOngoingCallInTheForeground() {
    // Granting RECORD_AUDIO adds the microphone foreground type, and a running context lets the
    // service start its keep-alive headless task; the next test drops both and sees only the phone
    // call type and no task.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    HeadlessJsTaskService.runningContext = app
    call.call("startCallService", "conv-1", "Ada", true)
    val service = startService()

    val shadow = shadowOf(service)
    assertEquals(OngoingCallNotifier.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
    val notification = shadow.lastForegroundNotification
    assertEquals("Ada", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
    assertEquals("Ongoing video call", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
    assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
    // Camera is not granted, so only phone call and microphone are claimed.
    assertEquals(
      ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
      service.foregroundServiceType,
    )
    assertEquals(listOf("AmiCallKeepAlive"), HeadlessJsTaskService.startedTasks.map { it.taskKey })

    call.call("stopCallService")
    // stopCallService shows up as a stop request for the same service class.
    assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun callServiceWithoutPermissionsOrReactContextClaimsOnlyThePhoneCall() {
    call.call("startCallService", "conv-1", "Ada", true)
    val service = startService()
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL, service.foregroundServiceType)
    assertTrue(HeadlessJsTaskService.startedTasks.isEmpty())
  }

  @Test
  fun refusedForegroundStartKeepsTheCallNotificationUntilStop() {
    call.call("startCallService", "conv-1", "Ada", false)
    val controller = Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService).create()
    // Here startForeground throws, as the system does when a foreground start is not allowed; the
    // test expects the service to stop itself while the ongoing notification stays posted until JS
    // stops the call.
    shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
    controller.startCommand(0, 1)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    controller.destroy()
    assertNotNull(shadowOf(notifications).getNotification(OngoingCallNotifier.NOTIFICATION_ID))

    call.call("stopCallService")
    assertNull(shadowOf(notifications).getNotification(OngoingCallNotifier.NOTIFICATION_ID))
  }

  @Test
  fun callPushDoesNotRingWhileTheAppIsInForeground() {
    // With the flag set, a call push posts no ringing notification; clearing it lets the same push
    // ring.
    call.call("setAppInForeground", true)
    push("call", "conv-1", "inv-1")
    assertNull(shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID))

    call.call("setAppInForeground", false)
    push("call", "conv-1", "inv-1")
    assertNotNull(shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID))
  }

  @Test
  fun dismissIncomingCallStopsTheRinging() {
    push("call", "conv-1", "inv-1")
    call.call("dismissIncomingCall")
    assertNull(shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID))
    // Dismissing also forgets which conversation the ring belonged to.
    assertNull(CallRingState.notificationConversationId)
  }

  @Test
  fun windowControlsChangeTheActivityWindow() {
    val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    // Each control is set and then cleared, to show that the function removes the window state as
    // well as adding it.
    call.call("setKeepScreenOn", true)
    assertTrue(activity.window.attributes.flags and keepOn != 0)
    call.call("setKeepScreenOn", false)
    assertFalse(activity.window.attributes.flags and keepOn != 0)

    call.call("setShowOverLockScreen", true)
    assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
    call.call("setShowOverLockScreen", false)
    assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)

    val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    call.call("setNavigationBarStyle", true)
    assertTrue(bars.isAppearanceLightNavigationBars)
    call.call("setNavigationBarStyle", false)
    assertFalse(bars.isAppearanceLightNavigationBars)
  }

  @Test
  fun pictureInPictureParamsFollowTheLastCall() {
    // buildParams reads the fields that setPictureInPictureParams stored, so 9 by 16 comes back as
    // Rational(9, 16) and auto-enter as true.
    call.call("setPictureInPictureParams", true, 9, 16)
    val params = module.buildParams()
    assertEquals(Rational(9, 16), params.aspectRatio)
    assertTrue(params.isAutoEnterEnabled)
  }

  @Test
  fun onCreateConfiguresWebRtcAndRoutesPushCancels() {
    // These values were set by the OnCreate run at install time, before this test calls anything.
    val options = WebRTCModuleOptions.getInstance()
    assertTrue(options.enableMediaProjectionService)
    assertNotNull(options.audioDeviceModule)

    // The test expects a call_cancel push to reach JS as an onCallCancelled event whose body
    // carries the conversation and invitation ids; poll waits up to a second for it.
    push("call_cancel", "conv-1", "inv-9")
    val (name, body) = module.events.poll(1, TimeUnit.SECONDS)!!
    assertEquals("onCallCancelled", name)
    assertEquals("conv-1", body!!.getString("conversationId"))
    assertEquals("inv-9", body.getString("invitationId"))
  }
}
