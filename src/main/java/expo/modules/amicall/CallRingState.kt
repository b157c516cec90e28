package expo.modules.amicall

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide, thread-safe state about the currently ringing call and the cancels
 * received for it.
 */
object CallRingState {
  /** True while the app is in the foreground. */
  val appInForeground = AtomicBoolean(false)

  private val cancelled = ConcurrentHashMap<String, Long>() // invitation id (or c:<convo>) -> epoch ms

  /** Conversation of the call shown in the ringing notification. */
  @Volatile var notificationConversationId: String? = null
  /** Invitation of the call shown in the ringing notification, when known. */
  @Volatile var notificationInvitationId: String? = null
  /** Caller shown in the ringing notification. */
  @Volatile var notificationCallerName: String? = null
  @Volatile var notificationIsVideo: Boolean = false

  /** Invoked with (conversationId, invitationId) when a call is cancelled. */
  @Volatile var onCallCancelled: ((String, String?) -> Unit)? = null

  /** Cancels naming an invitation match for 2 minutes, conversation-scoped ones for 6 seconds. */
  private const val NAMED_CANCEL_MS = 120_000L
  private const val UNNAMED_CANCEL_MS = 6_000L

  /**
   * Records a cancel for [invitationId], or for the whole conversation when no
   * invitation id is known. Entries older than [NAMED_CANCEL_MS] are dropped.
   */
  fun markCancelled(conversationId: String, invitationId: String?) {
    val now = System.currentTimeMillis()
    // Prune with the longer window: conversation-scoped entries stop matching after 6 s anyway, so
    // nothing that could still match is dropped.
    cancelled.entries.removeIf { now - it.value > NAMED_CANCEL_MS }
    // Without an id the cancel cannot be aimed at an invitation, so it is keyed by
    // the conversation instead.
    cancelled[invitationId ?: "c:$conversationId"] = now
  }

  /**
   * True when this ring must be swallowed because its invitation was already
   * cancelled. When the ring carries no [invitationId], only the
   * conversation-scoped entry can match.
   */
  fun wasCancelled(conversationId: String, invitationId: String?): Boolean {
    val now = System.currentTimeMillis()
    if (invitationId != null) {
      // A ring naming an invitation is checked only against that invitation, never against a
      // conversation-scoped cancel.
      val at = cancelled[invitationId] ?: return false
      return now - at <= NAMED_CANCEL_MS
    }
    val at = cancelled["c:$conversationId"] ?: return false
    // For example, after a cancel at t=0, an unnamed ring at 5 s is swallowed but one at 7 s
    // rings.
    return now - at <= UNNAMED_CANCEL_MS
  }
}
