package expo.modules.amicall

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Parcelable
import android.provider.Settings

import androidx.core.os.bundleOf

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Must stay equal to AmiNfcHceService.AID, byte for byte.
 */
private const val AMI_AID_HEX = "F0414D49434F4E4E"

private const val NDEF_AID_HEX = "D2760000850101"

/**
 * Tap-to-share over NFC (Android).
 *
 * READ  — foreground dispatch. Two ways a tap arrives:
 *            1. NDEF — an add-contact link read straight off the discovered message.
 *            2. IsoDep — select our AID and read back the other side's link.
 * SHARE — HCE: the AIDs are registered for AmiNfcHceService, which answers with the
 *          shared link.
 */
class AmiNfcModule : Module() {
  companion object {
    private const val DEDUPE_WINDOW_MS = 8_000L
  }

  private var dispatchOn = false
  private var lastLink = ""
  private var lastAt = 0L

  private fun hceComponent(ctx: Context) =
    ComponentName(ctx, AmiNfcHceService::class.java)

  private fun cardEmulation(ctx: Context): CardEmulation? =
    NfcAdapter.getDefaultAdapter(ctx)?.let { runCatching { CardEmulation.getInstance(it) }.getOrNull() }

  // While sharing we register the AIDs and make our service the preferred one;
  // teardown removes the AIDs and unsets the preference again.
  private fun startSharing(activity: Activity?) {
    val ctx = activity ?: appContext.reactContext ?: return
    cardEmulation(ctx)?.let { emu ->
      val component = hceComponent(ctx)
      runCatching { emu.registerAidsForService(component, CardEmulation.CATEGORY_OTHER, listOf(AMI_AID_HEX, NDEF_AID_HEX)) }
      activity?.runOnUiThread { runCatching { emu.setPreferredService(activity, component) } }
    }
  }

  private fun stopSharing(activity: Activity?) {
    val ctx = activity ?: appContext.reactContext ?: return
    cardEmulation(ctx)?.let { emu ->
      runCatching { emu.removeAidsForService(hceComponent(ctx), CardEmulation.CATEGORY_OTHER) }
      activity?.runOnUiThread { runCatching { emu.unsetPreferredService(activity) } }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("AmiNfc")

    Events("onNfcProfile", "onNfcError")

    Function("isSupported") {
      val ctx = appContext.reactContext ?: return@Function false
      NfcAdapter.getDefaultAdapter(ctx) != null &&
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
    }

    Function("isEnabled") {
      val ctx = appContext.reactContext ?: return@Function false
      NfcAdapter.getDefaultAdapter(ctx)?.isEnabled == true
    }

    Function("openSettings") {
      val act = appContext.currentActivity ?: return@Function false
      try {
        act.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
      } catch (e: Exception) {
        act.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
      }
      true
    }

    // Share the chosen link, or clear sharing with null.
    Function("setSharePayload") { text: String? ->
      val link = text?.takeIf { it.isNotEmpty() }?.take(300)
      val ctx = appContext.reactContext ?: return@Function false
      AmiNfcHceService.save(ctx, link, null)
      val act = appContext.currentActivity
      if (link != null) startSharing(act) else stopSharing(act)
      true
    }

    // Load the shared card so an HCE tap can hand it out along with the link.
    Function("setShareCard") { text: String? ->
      val card = text?.takeIf { it.isNotEmpty() }?.take(900)
      val ctx = appContext.reactContext ?: return@Function false
      AmiNfcHceService.cardPayload = card
      // Re-persist so the card survives a relaunch.
      AmiNfcHceService.payload?.let { AmiNfcHceService.save(ctx, it, card) }
      true
    }

    Function("cancelContactNotification") {
      appContext.reactContext?.let { NfcContactNotifier.cancel(it) }
      true
    }

    // READ (two-way): take HCE offers and arm onNewIntent delivery.
    Function("startListening") {
      AmiNfcHceService.onReceived = { payload -> deliver(payload, "give") }
      appContext.currentActivity?.let { enableDispatch(it) }
      true
    }

    Function("stopListening") {
      appContext.currentActivity?.let { disableDispatch(it) }
      true
    }

    Function("startAuto") {
      AmiNfcHceService.onReceived = { payload -> deliver(payload, "give") }
      appContext.currentActivity?.let { enableDispatch(it) }
      true
    }

    Function("stopAuto") { true }

    // Nothing native to arm beyond foreground dispatch; these return true.
    Function("startReader") {
      appContext.currentActivity?.let { enableDispatch(it) }
      true
    }

    Function("stopReader") { true }

    OnActivityEntersForeground {
      appContext.currentActivity?.let {
        enableDispatch(it)
        // If we're sharing, also take the AIDs + preferred service back.
        if (AmiNfcHceService.payload != null) startSharing(it)
      }
    }

    OnActivityEntersBackground {
      appContext.currentActivity?.let { disableDispatch(it) }
      stopSharing(appContext.currentActivity)
    }

    OnNewIntent { intent: Intent ->
      handleIntent(intent)
    }

    OnDestroy { AmiNfcHceService.onReceived = null }
  }

  // ── Foreground dispatch ──────────────────────────────────────────────────
  private fun enableDispatch(activity: Activity) {
    val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
    activity.runOnUiThread {
      try {
        val intent = Intent(activity, activity.javaClass)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_MUTABLE on API 31+ so the system can fill in the tag extras.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        val pending = PendingIntent.getActivity(activity, 7311, intent, flags)
        adapter.enableForegroundDispatch(activity, pending, null, null)
        dispatchOn = true
      } catch (e: Exception) {
      }
    }
  }

  private fun disableDispatch(activity: Activity) {
    if (!dispatchOn) return
    NfcAdapter.getDefaultAdapter(activity)?.let { adapter ->
      activity.runOnUiThread {
        try { adapter.disableForegroundDispatch(activity) } catch (_: Exception) {}
        dispatchOn = false
      }
    }
  }

  private fun handleIntent(intent: Intent) {
    val action = intent.action ?: return
    if (action != NfcAdapter.ACTION_TAG_DISCOVERED &&
        action != NfcAdapter.ACTION_TECH_DISCOVERED &&
        action != NfcAdapter.ACTION_NDEF_DISCOVERED) return

    @Suppress("DEPRECATION")
    val tag: Tag? = if (Build.VERSION.SDK_INT >= 33)
        intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
      else intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)

    // Source 1 — NDEF: an add-contact link straight off the discovered message.
    val fromNdef = contactLinkFromNdef(intent)

    // Source 2 — raw tag: select our AID via IsoDep, then send our own link back.
    // Off the main thread.
    Thread {
      val fromTag = tag?.let { readAmiContact(it) }
      val payload = fromTag ?: fromNdef
      if (payload != null) {
        deliver(payload, "read")
      } else if (tag != null) {
        sendEvent("onNfcError", bundleOf("message" to "This is not an AMI contact."))
      }
    }.start()
  }

  /** Pull the first add-contact link out of the discovered NDEF messages, if any. */
  private fun contactLinkFromNdef(intent: Intent): String? {
    @Suppress("DEPRECATION")
    val raw: Array<out Parcelable?>? = if (Build.VERSION.SDK_INT >= 33)
        intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
      else intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
    val messages = raw ?: return null
    for (m in messages) {
      val msg = m as? NdefMessage ?: continue
      for (record in msg.records) {
        // toUri() rebuilds the link from a URI record.
        val uri = runCatching { record.toUri() }.getOrNull() ?: continue
        val s = uri.toString()
        if (s.contains("add-contact")) return s
      }
    }
    return null
  }

  // Select our AID, read the reply, then send our own link back so the device
  // that tapped us can read us too. Returns their link, or null.
  private fun readAmiContact(tag: Tag): String? {
    val isoDep = IsoDep.get(tag) ?: return null
    try {
      isoDep.connect()
      isoDep.setTimeout(3000)
      val aid = AmiNfcHceService.AID
      // SELECT by AID: 00 A4 04 00, Lc, the AID, Le.
      val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid + byteArrayOf(0x00)
      val reply = isoDep.transceive(select)
      if (reply.size < 2 || reply[reply.size - 2] != 0x90.toByte() || reply[reply.size - 1] != 0x00.toByte()) return null
      val payload = String(reply, 0, reply.size - 2, Charsets.UTF_8)

      // Offer our own link back.
      val mine = AmiNfcHceService.payload?.toByteArray(Charsets.UTF_8)?.takeIf { it.size <= 250 }
      if (mine != null) {
        val offer = byteArrayOf(AmiNfcHceService.GIVE_CLA, AmiNfcHceService.GIVE_INS, 0x00, 0x00, mine.size.toByte()) + mine
        runCatching { isoDep.transceive(offer) }
      }
      return payload
    } catch (_: Exception) {
      return null
    } finally {
      runCatching { isoDep.close() }
    }
  }

  // Collapse repeated reads of the same link within the window into one event;
  // a second tap after the window fires again. Synchronized: reads arrive from
  // worker threads and the HCE callback.
  @Synchronized
  fun deliver(link: String, via: String) {
    val key = runCatching { Uri.parse(link).getQueryParameter("") }.getOrNull() ?: link
    val now = System.currentTimeMillis()
    if (key == lastLink && now - lastAt < DEDUPE_WINDOW_MS) {
      return
    }
    lastLink = key
    lastAt = now
    sendEvent("onNfcProfile", bundleOf("payload" to link, "via" to via))
  }
}
