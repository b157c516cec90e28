package expo.modules.amicall

import android.content.Context
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/**
 * Minimal ISO-DEP tag for NFC sharing.
 *
 * It speaks just enough ISO 7816-4 for a phone/tag reader: SELECT the private AID to get the
 * pending payload, or open the NDEF application and read its ordinary type-4 files.
 *
 * Static so the Expo module can hand a thing to send (and a callback to receive one) to
 * whichever service instance answers.
 */
class AmiNfcHceService : HostApduService() {

  companion object {
    /** Proprietary private-use AID. */
    val AID: ByteArray =
      byteArrayOf(0xF0.toByte(), 0x41, 0x4D, 0x49, 0x43, 0x4F, 0x4E, 0x4E)
    @Volatile var payload: String? = null

    /** Sets the link and card payloads and writes them through to storage. */
    fun save(context: Context, link: String?, card: String?) {
      payload = link
      // With no card, a non-null link keeps the current card payload. A null link clears both, and
      // storage then keeps no card.
      cardPayload = card ?: (link?.let { cardPayload })
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString("payload", link)
        .putString("card", link?.let { cardPayload })
        .apply()
    }

    /** Fires when a peer sends us one. */
    @Volatile var onReceived: ((String) -> Unit)? = null

    /** When set, served in the NDEF file instead of the link. */
    @Volatile var cardPayload: String? = null

    private const val PREFS = "ami_nfc_share"

    // Proprietary command carrying a payload sent by a peer.
    const val GIVE_CLA: Byte = 0x80.toByte()
    const val GIVE_INS: Byte = 0x10

    // NFC Forum Type 4 Tag NDEF application.
    private val NDEF_AID =
      byteArrayOf(0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01)
    private val CC_FILE = byteArrayOf(0xE1.toByte(), 0x03)
    private val NDEF_FILE = byteArrayOf(0xE1.toByte(), 0x04)
    private val OK = byteArrayOf(0x90.toByte(), 0x00)
    private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
    private val WRONG_PARAMS = byteArrayOf(0x6B, 0x00)
    private fun stored(ctx: Context, key: String): String? =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
  }

  private enum class Selected { NONE, CC, NDEF }
  private var ndefAppSelected = false
  private var selected = Selected.NONE

  override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
    // Until a payload is set or stored, every command answers NOT_FOUND, including a peer's send.
    // A stored payload is cached here.
    val p = payload ?: stored(this, "payload")?.also { payload = it } ?: return NOT_FOUND

    if (commandApdu.size < 4) return NOT_FOUND
    val cla = commandApdu[0]
    val ins = commandApdu[1]
    val p1 = commandApdu[2]

    // SELECT BY AID: the private AID returns the payload directly; the NDEF application
    // exposes either a CC or the NDEF file.
    return when {
      cla == 0.toByte() && ins == 0xA4.toByte() && p1 == 0x04.toByte() -> {
        val data = commandData(commandApdu) ?: return NOT_FOUND
        when {
          data.contentEquals(AID) -> {
            // Selecting the private AID leaves the NDEF application, so file SELECT and READ
            // BINARY are refused until it is selected again.
            ndefAppSelected = false
            p.toByteArray(Charsets.UTF_8) + OK
          }
          data.contentEquals(NDEF_AID) -> { ndefAppSelected = true; selected = Selected.NONE; OK }
          else -> NOT_FOUND
        }
      }
      cla == 0.toByte() && ins == 0xA4.toByte() && p1 == 0x00.toByte() && ndefAppSelected -> {
        val data = commandData(commandApdu) ?: return NOT_FOUND
        selected = when {
          data.contentEquals(CC_FILE) -> Selected.CC
          data.contentEquals(NDEF_FILE) -> Selected.NDEF
          else -> return NOT_FOUND
        }
        OK
      }
      cla == 0.toByte() && ins == 0xB0.toByte() && ndefAppSelected -> {
        val file = when (selected) {
          Selected.CC -> capabilityContainer()
          Selected.NDEF -> ndefFile(cardPayload ?: stored(this, "card") ?: p)
          Selected.NONE -> return NOT_FOUND
        }
        // The READ BINARY offset comes from P1/P2. An offset equal to the file size returns just
        // OK.
        val offset = ((commandApdu[2].toInt() and 0xFF) shl 8) or (commandApdu[3].toInt() and 0xFF)
        if (offset > file.size) return WRONG_PARAMS
        val requested = if (commandApdu.size > 4) commandApdu[4].toInt() and 0xFF else 256
        // A missing or zero Le means 256 bytes, and reads stop at the file end. For example,
        // offset 250 of a 260-byte file returns 10 bytes.
        val count = if (requested == 0) 256 else requested
        file.copyOfRange(offset, minOf(file.size, offset + count)) + OK
      }
      // A peer sending us its payload.
      commandApdu.size > 5 && cla == GIVE_CLA && ins == GIVE_INS -> {
        val len = commandApdu[4].toInt() and 0xFF
        // The Lc byte gives the length, and any bytes past 5 + Lc are ignored.
        if (commandApdu.size >= 5 + len) {
          onReceived?.invoke(String(commandApdu, 5, len, Charsets.UTF_8))
          OK
        } else {
          NOT_FOUND
        }
      }
      else -> NOT_FOUND
    }
  }

  /**
   * After deactivation, a new reader must select the NDEF application and a file again.
   */
  override fun onDeactivated(reason: Int) {
    ndefAppSelected = false
    selected = Selected.NONE
  }

  /**
   * Returns the Lc data bytes after the header, or null when the APDU is shorter than its Lc
   * claims.
   */
  private fun commandData(commandApdu: ByteArray): ByteArray? {
    if (commandApdu.size < 5) return null
    val length = commandApdu[4].toInt() and 0xFF
    if (commandApdu.size < 5 + length) return null
    return commandApdu.copyOfRange(5, 5 + length)
  }

  private fun ndefMessage(link: String): ByteArray = NdefMessage(arrayOf(
    NdefRecord.createUri(link),
    NdefRecord.createApplicationRecord(packageName)
  )).toByteArray()

  private fun ndefFile(link: String): ByteArray {
    val message = ndefMessage(link)
    // Adds a two-byte big-endian length prefix, so a 300-byte message starts 0x01 0x2C.
    return byteArrayOf((message.size shr 8).toByte(), (message.size and 0xFF).toByte()) + message
  }

  private fun capabilityContainer(): ByteArray = byteArrayOf(
    0, 15,                 // this CC is 15 bytes
    0x20,                  // mapping version 2.0
    0, 59,                 // largest read response
    0, 52,                 // largest write command
    0x04, 0x06,            // NDEF file control TLV
    0xE1.toByte(), 0x04,   // NDEF file identifier
    0x04, 0x00,            // maximum NDEF size
    0x00,                  // reads allowed
    0xFF.toByte()          // writes denied
  )
}
