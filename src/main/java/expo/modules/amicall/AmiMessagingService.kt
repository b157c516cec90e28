package expo.modules.amicall

import com.google.firebase.messaging.RemoteMessage

import expo.modules.notifications.service.ExpoFirebaseMessagingService

import org.json.JSONObject

/**
 * Extends expo-notifications' FirebaseMessagingService and intercepts `call` /
 * `call_cancel` data messages natively (full-screen call notification).
 * All other messages are passed on to expo-notifications.
 */
class AmiMessagingService : ExpoFirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val dataMap = remoteMessage.data
        // A missing body parses as an empty object; malformed JSON yields null, so the message
        // falls through to super.
        val payload = runCatching { JSONObject(dataMap["body"] ?: "{}") }.getOrNull()
        val kind = payload?.optString("kind")
        // An empty conversationId sends even call messages on to expo-notifications.
        val conversationId = payload?.optString("conversationId") ?: ""
        // A blank invitationId becomes null.
        val invitationId = payload?.optString("invitationId")?.takeIf { it.isNotBlank() }

        // Cancel is handled before ring checks so a stored cancel can suppress later rings.
        if (kind == "call_cancel" && conversationId.isNotEmpty()) {
            // Remember the cancel so a ring arriving after it is suppressed.
            CallRingState.markCancelled(conversationId, invitationId)
            IncomingCallNotifier.cancelAsMissed(applicationContext, conversationId, invitationId)
            // A throwing listener is swallowed after the missed-call notice is already posted.
            runCatching {
                CallRingState.onCallCancelled?.invoke(conversationId, invitationId)
            }
        } else if (kind == "call" && conversationId.isNotEmpty() && CallRingState.wasCancelled(conversationId, invitationId)) {
            // Ring arrived after its cancel; suppress it.
        } else if (kind == "call" && conversationId.isNotEmpty() && !CallRingState.appInForeground.get()) {
            // Duplicate push suppression.
            val sameCall = invitationId != null
                && CallRingState.notificationInvitationId == invitationId
                && CallRingState.notificationConversationId == conversationId
            if (!sameCall) {
                val callerName = payload?.optString("callerName")?.takeIf { it.isNotBlank() }
                    ?: dataMap["title"]?.takeIf { it.isNotBlank() } ?: "Connect"
                val isVideo = payload?.optString("callType") == "video"
                IncomingCallNotifier.show(applicationContext, conversationId, callerName, isVideo, invitationId)
            }
        } else {
            super.onMessageReceived(remoteMessage)
        }
    }

}
