package expo.modules.amicall

import android.app.Notification
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Builds the quiet ongoing-call notification that CallForegroundService runs under.
 *
 * Tapping it opens the call through the same `amiconnect:///call-action` deep link, with
 * action=show.
 */
object OngoingCallNotifier {
  /** Also the id that CallForegroundService runs in the foreground under. */
  const val NOTIFICATION_ID = 7302
  private const val CHANNEL_ID = "ongoing-calls"
  private const val TAG = "AmiOngoingCall"

  fun build(context: Context, conversationId: String, peerName: String, video: Boolean): Notification {
    ensureChannel(context)
    val contentIntent = IncomingCallNotifier.actionIntent(context, "show", conversationId, null, requestCode = 5)
    return NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(IncomingCallNotifier.notificationIcon(context))
      .setColor(0xFF0878F9.toInt())
      .setContentTitle(peerName)
      .setContentText(if (video) "Ongoing video call" else "Ongoing voice call")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .setContentIntent(contentIntent)
      .build()
  }

  fun post(context: Context, notification: Notification) {
    try {
      NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    } catch (error: Throwable) {
      // Posting may fail, e.g. when notifications are not permitted.
      Log.w(TAG, "Could not show the ongoing call notification", error)
    }
  }

  fun cancel(context: Context) = NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)

  /** Low importance: no sound or heads-up while the call runs. */
  private fun ensureChannel(context: Context) = NotificationManagerCompat.from(context).createNotificationChannel(
    NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
      .setName("Ongoing calls")
      .setDescription("Shows the call in progress")
      .build(),
  )
}
