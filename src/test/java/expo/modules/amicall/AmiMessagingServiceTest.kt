/*
 * Feeds pushes into AmiMessagingService the way Firebase would, then checks which ones become
 * ringing, missed or ordinary notifications and which cancels reach CallRingState.onCallCancelled.
 * The ringing notification sits at IncomingCallNotifier.NOTIFICATION_ID and the missed call at the
 * next id. AmiCallModuleTest uses the same two push helpers.
 */
package expo.modules.amicall

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push as Firebase hands it to AmiMessagingService. */
internal fun push(data: Map<String, String>) =
  Robolectric.buildService(AmiMessagingService::class.java).create().get()
    .onMessageReceived(RemoteMessage.Builder("app").setMessageId("m1").setData(data).build())

/** A `call` or `call_cancel` push from Ada. */
internal fun push(kind: String, conversationId: String, invitationId: String? = null) {
  // The call fields travel as JSON inside a single "body" string entry of the data map.
  val body = JSONObject().put("kind", kind).put("conversationId", conversationId)
    .put("callerName", "Ada").put("callType", "video")
  // invitationId is left out when null, which is how conversation-wide cancels and invitation-less
  // calls are sent.
  invitationId?.let { body.put("invitationId", it) }
  push(mapOf("body" to body.toString()))
}

@RunWith(RobolectricTestRunner::class)
class AmiMessagingServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val cancels = mutableListOf<Pair<String, String?>>()

  @Before
  fun reset() {
    CallRingState.appInForeground.set(false)
    IncomingCallNotifier.cancel(app)
    // Replacing the listener records each cancel, so tests can check which conversation and
    // invitation pairs were passed on.
    CallRingState.onCallCancelled = { conversationId, invitationId -> cancels.add(conversationId to invitationId) }
  }

  private fun ringing(): Notification? = shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID)
  private fun missed(): Notification? = shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID + 1)

  @Test
  fun callRingsFullScreenAndItsCancelBecomesAMissedCall() {
    push("call", "conv-a", "inv-a")
    val ring = ringing()!!
    assertNotNull(ring.fullScreenIntent)
    assertEquals(NotificationCompat.CATEGORY_CALL, ring.category)
    assertEquals("Ada", ring.extras.getString(NotificationCompat.EXTRA_TITLE))
    assertEquals("Incoming video call", ring.extras.getString(NotificationCompat.EXTRA_TEXT))

    push("call_cancel", "conv-a", "inv-a")
    assertNull(ringing())
    assertEquals("Missed video call", missed()!!.extras.getString(NotificationCompat.EXTRA_TEXT))
    assertEquals(listOf("conv-a" to "inv-a"), cancels)
  }

  @Test
  fun otherMessagesGoOnToExpoNotifications() {
    // Three kinds of data each expect exactly one notification built from the title and message
    // fields and no ring: a body that is not a call, a call with an empty conversationId, and
    // unparsable JSON.
    for (data in listOf(
      mapOf("title" to "Hi", "message" to "news", "body" to """{"kind":"message","conversationId":"c"}"""),
      mapOf("title" to "Hi", "message" to "news", "body" to """{"kind":"call","conversationId":""}"""),
      mapOf("title" to "Hi", "message" to "news", "body" to "{not json"),
    )) {
      notifications.cancelAll()
      push(data)
      val shown = shadowOf(notifications).allNotifications.single()
      assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TITLE))
      assertEquals("news", shown.extras.getString(Notification.EXTRA_TEXT))
    }
    assertNull(ringing())
  }

  @Test
  fun cancelThatArrivesFirstSuppressesItsRing() {
    // A cancel that arrives before its call is remembered, so the later call with the same ids
    // never rings.
    push("call_cancel", "conv-b", "inv-b")
    push("call", "conv-b", "inv-b")
    assertNull(ringing())

    // A conversation-wide cancel stops a ring without an invitation, not one that names its own.
    push("call_cancel", "conv-c")
    push("call", "conv-c")
    assertNull(ringing())
    push("call", "conv-c", "inv-c")
    assertNotNull(ringing())
  }

  @Test
  fun duplicatePushOfTheRingingCallIsNotShownAgain() {
    push("call", "conv-d", "inv-d")
    // The notification is removed by hand before the same call is pushed again, so the ring state
    // decides duplicates, not whether a notification is still posted.
    notifications.cancel(IncomingCallNotifier.NOTIFICATION_ID)
    push("call", "conv-d", "inv-d")
    assertNull(ringing())
  }

  @Test
  fun cancelsForOtherCallsLeaveNoMissedCall() {
    push("call", "conv-e", "inv-e")
    // A cancel naming another invitation of the ringing conversation leaves the ring in place and
    // records no missed call.
    push("call_cancel", "conv-e", "inv-other")
    assertNotNull(ringing())
    assertNull(missed())

    // Another conversation's cancel retires the ring but is no missed call of this one.
    push("call_cancel", "conv-f")
    assertNull(ringing())
    assertNull(missed())
  }
}
