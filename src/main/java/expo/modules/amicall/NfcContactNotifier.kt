package expo.modules.amicall

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Owns the notification id used for NFC contact sharing. */
object NfcContactNotifier {
  const val NOTIFICATION_ID = 7320

  /**
   * This removes the NFC contact notification, and does nothing when none is shown.
   */
  fun cancel(context: Context) = NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
}
