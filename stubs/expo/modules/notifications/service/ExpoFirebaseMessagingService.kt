// Stand-in for expo-notifications' ExpoFirebaseMessagingService: presents a message that the app
// leaves to it as a plain notification, with the title and message from its data.
package expo.modules.notifications.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT),
    )
    val notification = Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(remoteMessage.data["title"])
      .setContentText(remoteMessage.data["message"])
      .setAutoCancel(true)
      .build()
    manager.notify(remoteMessage.messageId.orEmpty().hashCode(), notification)
  }

  private companion object {
    const val CHANNEL_ID = "expo_notifications_fallback_notification_channel"
  }
}
