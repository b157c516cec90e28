/*
 * Checks AmiShareModule's takeShare on share intents. Text and subject come back once per intent,
 * and streamed files are copied into cache/shared with their names and sizes. A share that arrives
 * while the app runs is signalled by an onShare event and can then be taken.
 */
package expo.modules.amicall

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import expo.modules.kotlin.AppContext
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AmiShareModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = AmiShareModule()
  private val share = AppContext(activity.application, activity).install(module)

  @Suppress("UNCHECKED_CAST")
  private fun take() = share.call("takeShare") as Map<String, Any?>?

  @Test
  fun sharedTextIsTakenOncePerIntent() {
    activity.intent = Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, "hello").putExtra(Intent.EXTRA_SUBJECT, "greeting")
    val shared = take()!!
    assertEquals("hello", shared["text"])
    assertEquals("greeting", shared["subject"])
    assertEquals(emptyList<Any>(), shared["files"])
    // The first take consumes the share, so the same intent yields null afterwards.
    assertNull(take())
  }

  @Test
  fun sharedFilesAreCopiedToTheCacheAndOwnStorageIsRefused() {
    val resolver = activity.contentResolver
    val photo = Uri.parse("content://other.app/files/photo")
    val notes = Uri.parse("content://other.app/files/notes.txt")
    shadowOf(resolver).registerInputStream(photo, "12345".byteInputStream())
    shadowOf(resolver).registerInputStream(notes, "abc".byteInputStream())
    // A file in the app's own data directory is counted in blocked and is not copied.
    val own = Uri.fromFile(File(activity.applicationInfo.dataDir, "databases/secret.db"))
    activity.intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
      .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo, own, notes))

    val shared = take()!!
    assertEquals(1, shared["blocked"])
    @Suppress("UNCHECKED_CAST")
    val files = shared["files"] as List<Map<String, Any?>>
    // The photo has no extension and takes one from the intent's application/pdf type; notes.txt
    // keeps its own name.
    assertEquals(listOf("photo.pdf", "notes.txt"), files.map { it["name"] })
    // Sizes are byte counts given as doubles: five bytes for "12345" and three for "abc".
    assertEquals(listOf(5.0, 3.0), files.map { it["size"] })
    assertEquals("application/pdf", files[0]["mimeType"])
    val copy = File(Uri.parse(files[0]["uri"] as String).path!!)
    assertEquals(File(activity.cacheDir, "shared"), copy.parentFile)
    assertEquals("12345", copy.readText())
  }

  @Test
  fun shareArrivingAtTheRunningAppIsSignalledThenTaken() {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "later")
    // OnNewIntent stands for a share delivered to the running activity.
    share.runHook("OnNewIntent", intent)
    assertEquals("onShare", module.events.poll(5, TimeUnit.SECONDS)!!.first)
    assertEquals("later", take()!!["text"])
    assertNull(take())
  }
}
