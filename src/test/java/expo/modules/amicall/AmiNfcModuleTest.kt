/*
 * Exercises AmiNfcModule and AmiNfcHceService in both roles: as the card a reader selects and as
 * the reader tapping another phone. The PeerIsoDep shadow replaces IsoDep, so a tap records each
 * command it sends and answers from a queue; the recorded commands can then be replayed into a
 * fresh HCE service playing the peer. Static state in the companion and in AmiNfcHceService is
 * shared by every test and cleared before each one. Results reach the test as onNfcProfile or
 * onNfcError events polled from the module.
 */
package expo.modules.amicall

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.provider.Settings
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCardEmulation
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AmiNfcModuleTest.PeerIsoDep::class])
class AmiNfcModuleTest {
  /** The other phone, seen through IsoDep: keeps what we send, answers with [replies]. */
  @Implements(IsoDep::class)
  class PeerIsoDep : ShadowIsoDep() {
    /**
     * Each command is recorded and answered with the next queued reply; removeFirst throws if a
     * test sends more commands than it queued replies.
     */
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = data.also { sent.add(it) }.let { replies.removeFirst() }
  }

  companion object {
    val sent = mutableListOf<ByteArray>()
    val replies = ArrayDeque<ByteArray>()
    const val MINE = "https://ami.example/add-contact?u=me"
    const val THEIRS = "https://ami.example/add-contact?u=them"
    val OK = byteArrayOf(0x90.toByte(), 0x00)
    val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
    /**
     * A SELECT command carrying AmiNfcHceService.AID, used by both the card and the peer tests.
     */
    val SELECT_AMI = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x08) + AmiNfcHceService.AID + byteArrayOf(0x00)
  }

  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val app = activity.application
  private val module = AmiNfcModule()
  private val nfc = AppContext(app, activity).install(module)

  @Before
  fun reset() {
    // The HCE service keeps its payloads and listener in static fields, so clearing them stops one
    // test's shared link from answering in another.
    AmiNfcHceService.payload = null
    AmiNfcHceService.cardPayload = null
    AmiNfcHceService.onReceived = null
    sent.clear()
    replies.clear()
    // With host card emulation reported, setSharePayload can make the HCE service the preferred
    // one, as the next test checks.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
  }

  private fun hce() = Robolectric.buildService(AmiNfcHceService::class.java).create().get()
  /**
   * Takes Ints so that bytes above 0x7F can be written without casts, and passes null for the
   * extras.
   */
  private fun AmiNfcHceService.send(vararg bytes: Int) = processCommandApdu(ByteArray(bytes.size) { bytes[it].toByte() }, null)

  /**
   * Waits up to five seconds for an onNfcProfile event and returns its payload and via fields, or
   * null if none came.
   */
  private fun profile(): Pair<String?, String?>? = module.events.poll(5, TimeUnit.SECONDS)?.let { (name, body) ->
    assertEquals("onNfcProfile", name)
    body!!.getString("payload") to body.getString("via")
  }

  private fun tap(intent: Intent) = nfc.runHook("OnNewIntent", intent)

  @Test
  fun supportAndSettingsFollowTheAdapter() {
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
    assertEquals(true, nfc.call("isSupported"))
    assertEquals(true, nfc.call("isEnabled"))
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
    assertEquals(false, nfc.call("isEnabled"))

    nfc.call("openSettings")
    assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).nextStartedActivity.action)

    // Without hardware, both queries report false whatever the adapter's enabled state was.
    ShadowNfcAdapter.setNfcHardwareExists(false)
    assertEquals(false, nfc.call("isSupported"))
    assertEquals(false, nfc.call("isEnabled"))
  }

  @Test
  fun sharedLinkAndCardAreServedToAReader() {
    nfc.call("setSharePayload", MINE)
    assertEquals(ComponentName(app, AmiNfcHceService::class.java), ShadowCardEmulation.getPreferredService())
    val service = hce()
    // Selecting the AMI application answers with our link's bytes followed by OK.
    assertArrayEquals(MINE.toByteArray() + OK, service.processCommandApdu(SELECT_AMI, null))

    // The NDEF application: its capability container, then the NDEF file read in two parts.
    assertArrayEquals(OK, service.send(0x00, 0xA4, 0x04, 0x00, 0x07, 0xD2, 0x76, 0x00, 0x00, 0x85, 0x01, 0x01, 0x00))
    assertArrayEquals(OK, service.send(0x00, 0xA4, 0x00, 0x0C, 0x02, 0xE1, 0x03))
    // The read asks for 0x0F, that is 15, bytes and gets those 15 plus the two status bytes.
    assertEquals(15 + 2, service.send(0x00, 0xB0, 0x00, 0x00, 0x0F).size)
    nfc.call("setShareCard", "https://ami.example/card/me")
    assertArrayEquals(OK, service.send(0x00, 0xA4, 0x00, 0x0C, 0x02, 0xE1, 0x04))
    // The first two bytes give the message length, which is then read from offset 2; the trailing
    // two status bytes are cut off before the NDEF message is parsed, and because the card was set
    // first, its link is the record returned.
    val length = service.send(0x00, 0xB0, 0x00, 0x00, 0x02)
    val message = service.send(0x00, 0xB0, 0x00, 0x02, length[1].toInt())
    val record = NdefMessage(message.copyOf(message.size - 2)).records[0]
    assertEquals("https://ami.example/card/me", record.toUri().toString())

    // Clearing the payload drops the preferred service, and a new HCE service then refuses the
    // SELECT.
    nfc.call("setSharePayload", null)
    assertNull(ShadowCardEmulation.getPreferredService())
    assertArrayEquals(NOT_FOUND, hce().processCommandApdu(SELECT_AMI, null))
  }

  @Test
  fun peerGiveReachesTheListener() {
    assertArrayEquals(NOT_FOUND, hce().processCommandApdu(SELECT_AMI, null))
    nfc.call("startListening")
    nfc.call("setSharePayload", MINE)
    // A GIVE command: GIVE_CLA, GIVE_INS, two zero parameter bytes, the link's length, then the
    // link itself.
    val give = byteArrayOf(AmiNfcHceService.GIVE_CLA, AmiNfcHceService.GIVE_INS, 0, 0, THEIRS.length.toByte()) +
      THEIRS.toByteArray()
    assertArrayEquals(OK, hce().processCommandApdu(give, null))
    // A link handed over by GIVE is reported with via "give"; one read from a tag comes with via
    // "read".
    assertEquals(THEIRS to "give", profile())
  }

  @Test
  fun ndefContactLinkIsReadOnceWithinTheWindow() {
    nfc.call("startReader")
    // startReader enables NFC on the current activity, so taps arrive through OnNewIntent.
    assertEquals(activity, shadowOf(NfcAdapter.getDefaultAdapter(app)).enabledActivity)
    val message = NdefMessage(NdefRecord.createUri(THEIRS))
    val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message))
    tap(intent)
    assertEquals(THEIRS to "read", profile())
    // Tapping the same NDEF link again straight away produces no second event.
    tap(intent)
    assertNull(module.events.poll(1, TimeUnit.SECONDS))
  }

  @Test
  fun isoDepTapReadsThePeerAndOffersOurLinkBack() {
    nfc.call("setSharePayload", MINE)
    // One reply for each of the two commands the tap sends: the peer's link plus OK for our
    // SELECT, then OK for our GIVE.
    replies.add(THEIRS.toByteArray() + OK)
    replies.add(OK)
    val tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
    tap(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
    assertEquals(THEIRS to "read", profile())

    // What we sent, played into the peer's own service: its SELECT answer and our link as a GIVE.
    var given: String? = null
    AmiNfcHceService.onReceived = { given = it }
    val peer = hce()
    // Because the payload is MINE, the peer's service answers our SELECT with our link, and our
    // second command delivers MINE to its onReceived listener.
    assertArrayEquals(MINE.toByteArray() + OK, peer.processCommandApdu(sent[0], null))
    assertArrayEquals(OK, peer.processCommandApdu(sent[1], null))
    assertEquals(MINE, given)
  }

  @Test
  fun tagThatIsNotOursIsAnError() {
    // A plain mock tag is reported as an onNfcError with this message rather than as a profile.
    tap(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()))
    val (name, body) = module.events.poll(5, TimeUnit.SECONDS)!!
    assertEquals("onNfcError", name)
    assertEquals("This is not an AMI contact.", body!!.getString("message"))
  }

  @Test
  fun contactNotificationIsRemoved() {
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The notification is posted directly under NfcContactNotifier's id, so only
    // cancelContactNotification can have removed it.
    manager.notify(NfcContactNotifier.NOTIFICATION_ID, Notification.Builder(app, "nfc").build())
    nfc.call("cancelContactNotification")
    assertNull(shadowOf(manager).getNotification(NfcContactNotifier.NOTIFICATION_ID))
  }
}
