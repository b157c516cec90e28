/*
 * Checks AmiMediaModule's trimVideo and prepareVideo against a shadowed MediaExtractor. clip
 * registers fake tracks under a file path, the TimedExtractor shadow serves them, and the test
 * reads the size and duration of what the module writes. Rejected calls must also leave no trim-
 * file behind in the cache.
 */
package expo.modules.amimedia

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AmiMediaModuleTest.TimedExtractor::class])
class AmiMediaModuleTest {
  /** A MediaExtractor over [files]: samples with times and sync flags, which Robolectric's own lacks. */
  @Implements(MediaExtractor::class)
  class TimedExtractor {
    private var tracks = emptyList<Pair<MediaFormat, List<Sample>>>()
    private var selected = emptyList<Sample>()
    private var at = 0

    /**
     * getValue throws for any path that clip did not register, so the module must open the same
     * path the clip was written to.
     */
    @Implementation fun setDataSource(path: String) { tracks = files.getValue(path) }
    @Implementation fun getTrackCount() = tracks.size
    @Implementation fun getTrackFormat(index: Int) = tracks[index].first
    @Implementation fun selectTrack(index: Int) { selected = tracks[index].second }
    @Implementation fun unselectTrack(index: Int) { selected = emptyList() }
    @Implementation fun seekTo(timeUs: Long, mode: Int) {
      // Moves to the last sync sample at or before the time; if there is none, indexOfLast gives
      // -1 and coerceAtLeast starts at the first sample.
      at = selected.indexOfLast { it.sync && it.timeUs <= timeUs }.coerceAtLeast(0)
    }
    @Implementation fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
      // Past the last sample it returns -1, MediaExtractor's end-of-stream value.
      val sample = selected.getOrNull(at) ?: return -1
      buffer.position(offset)
      buffer.put(sample.data)
      return sample.data.size
    }
    @Implementation fun getSampleTime() = selected.getOrNull(at)?.timeUs ?: -1L
    @Implementation fun getSampleFlags() = if (selected.getOrNull(at)?.sync == true) MediaExtractor.SAMPLE_FLAG_SYNC else 0
    /**
     * Pre-increment: advance returns false once it steps past the last sample.
     */
    @Implementation fun advance() = ++at < selected.size
    @Implementation fun release() {}
  }

  class Sample(val timeUs: Long, val data: ByteArray, val sync: Boolean)

  companion object {
    /**
     * Static so that the shadow, which Robolectric builds, can see the clips the test registered.
     */
    val files = HashMap<String, List<Pair<MediaFormat, List<Sample>>>>()
  }

  private val app = RuntimeEnvironment.getApplication()
  private val media = AppContext(app).install(AmiMediaModule())

  /** A clip of 0..1.6 s: video frames every 400 ms, keyframes at 0 and 800 ms; audio every 400 ms. */
  private fun clip(vararg mimes: String): String {
    // Naming by map size gives each clip its own path; the written text only makes the file exist.
    val file = File(app.filesDir, "clip-${files.size}.mp4").apply { writeText("clip") }
    files[file.absolutePath] = mimes.map { mime ->
      val video = mime.startsWith("video/")
      val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
      // Five samples per track at 0, 400, 800, 1200 and 1600 ms. Video samples are 4 bytes and
      // sync on even indexes; audio samples are 2 bytes and always sync.
      format to (0..4).map { Sample(it * 400_000L, ByteArray(if (video) 4 else 2), !video || it % 2 == 0) }
    }
    return Uri.fromFile(file).toString()
  }

  @Suppress("UNCHECKED_CAST")
  private fun result(value: Any?) = value as Map<String, Any>

  @Test
  fun trimCopiesFromTheKeyframeBeforeStartUpToEnd() {
    val input = clip("video/avc", "audio/mp4a-latm")
    val trimmed = result(media.call("trimVideo", input, 1000.0, 1400.0))
    // Samples at 800 and 1200 ms of each track: 2 x 4 video bytes and 2 x 2 audio bytes.
    val out = File(Uri.parse(trimmed["uri"] as String).path!!)
    assertEquals(12L, out.length())
    assertEquals(12.0, trimmed["byteSize"])
    assertEquals(440.0, trimmed["durationMs"])

    val silent = result(media.call("prepareVideo", input, 1000.0, 1400.0, false))
    // With false, the 8 bytes are just the two video samples, so the audio track is left out.
    assertEquals(8.0, silent["byteSize"])
  }

  @Test
  fun badRangesAndFilesWithoutTracksAreRejected() {
    val video = clip("video/avc")
    // An empty range, with end equal to start, is refused.
    assertEquals("The end of the trim must be after the start",
      assertThrows(CodedException::class.java) { media.call("trimVideo", video, 500.0, 500.0) }.message)

    val audioOnly = clip("audio/mp4a-latm")
    assertEquals("This file has no video",
      assertThrows(CodedException::class.java) { media.call("prepareVideo", audioOnly, 0.0, 500.0, false) }.message)
    val subtitles = clip("text/vtt")
    assertEquals("This file has no audio or video to trim",
      assertThrows(CodedException::class.java) { media.call("trimVideo", subtitles, 0.0, 500.0) }.message)
    assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("trim-") })
  }
}
