/*
 * Exposes two async JavaScript functions that copy part of a video into a new MP4 file in the app
 * cache, and both go through one private trim routine. That routine opens the source with a
 * MediaExtractor and creates a MediaMuxer. It copies the rotation tag and registers the wanted
 * tracks, then copies each track's samples from the sync frame before the start through the end.
 * It returns the output URI, byte size and an estimated duration. On failure it deletes the
 * partial file and rethrows as a CodedException, and its finally block releases the extractor and
 * any muxer.
 */
package expo.modules.amimedia

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Native video operations: copies a time range of a container into a new file
 * with MediaExtractor + MediaMuxer (stream copy — no re-encode). Codecs stay
 * exactly as recorded.
 *
 * Trim limitation: the copy starts at the sync frame before the requested
 * start, so the first video frame of a trimmed clip may be a frame or two
 * before it. Frame-exact trimming needs a re-encode.
 */
class AmiMediaModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("AmiMedia")

        // Audio is always kept here. JavaScript numbers arrive as Double and are truncated to
        // whole milliseconds, so 1500.9 becomes 1500.
        AsyncFunction("trimVideo") { inputUri: String, startMs: Double, endMs: Double ->
            trim(inputUri, startMs.toLong(), endMs.toLong(), true)
        }

        // Same copy as trimVideo, but the caller decides whether audio tracks are written.
        AsyncFunction("prepareVideo") { inputUri: String, startMs: Double, endMs: Double, keepAudio: Boolean ->
            trim(inputUri, startMs.toLong(), endMs.toLong(), keepAudio)
        }
    }

    private fun trim(inputUri: String, startMs: Long, endMs: Long, keepAudio: Boolean): Map<String, Any> {
        val context = appContext.reactContext ?: throw CodedException("No context")
        // Equal bounds are rejected too, so a 2000 to 2000 range throws.
        if (endMs <= startMs) throw CodedException("The end of the trim must be after the start")

        // A random name keeps concurrent trims from writing to the same cache file.
        val outFile = File(context.cacheDir, "trim-${UUID.randomUUID()}.mp4")
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null

        try {
            val uri = Uri.parse(inputUri)
            // Content URIs are opened through the context's resolver. Any other URI is read by its
            // path, or by the raw string when it has no path.
            if (uri.scheme == "content") {
                extractor.setDataSource(context, uri, null)
            } else {
                extractor.setDataSource(uri.path ?: inputUri)
            }

            muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            // Carry the clip's rotation (portrait recordings) across the trim.
            try {
                val retriever = MediaMetadataRetriever()
                try {
                    if (uri.scheme == "content") {
                        retriever.setDataSource(context, uri)
                    } else {
                        retriever.setDataSource(uri.path ?: inputUri)
                    }
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                        ?.toIntOrNull()
                        ?.let { muxer.setOrientationHint(it) }
                } finally {
                    retriever.release()
                }
            } catch (_: Exception) {
                // Rotation is cosmetic; a failed probe shouldn't fail the trim.
            }

            // Register every video track, and audio tracks only when audio is kept;
            // other tracks are skipped.
            val trackMap = HashMap<Int, Int>()
            // Starts at 1 MiB (1,048,576 bytes) and grows to the largest advertised
            // KEY_MAX_INPUT_SIZE, so the largest declared sample fits the shared buffer.
            var maxInput = 1 shl 20
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                // With keepAudio false, an audio/ track fails the second test and is skipped.
                // Subtitle or data tracks fail the first test and are skipped either way.
                if ((mime.startsWith("video/") || mime.startsWith("audio/")) &&
                    (keepAudio || !mime.startsWith("audio/"))
                ) {
                    // Tracks must all be added before muxer.start(), which is why registration
                    // happens in this separate pass.
                    trackMap[index] = muxer.addTrack(format)
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        maxInput = maxOf(maxInput, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                    }
                }
            }
            if (trackMap.isEmpty()) {
                throw CodedException(
                    if (keepAudio) "This file has no audio or video to trim" else "This file has no video"
                )
            }

            val buffer = ByteBuffer.allocate(maxInput)
            val info = MediaCodec.BufferInfo()
            // For example, 1500 ms becomes 1,500,000 µs, the unit of extractor timestamps.
            val startUs = startMs * 1000L
            val endUs = endMs * 1000L
            var firstSampleUs = -1L
            var lastSampleUs = -1L

            muxer.start()
            // Tracks are copied one after another. Only one is selected at a time, so
            // readSampleData returns samples of that track alone.
            for ((trackIndex, muxerTrack) in trackMap) {
                extractor.selectTrack(trackIndex)
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                while (true) {
                    info.offset = 0
                    info.size = extractor.readSampleData(buffer, 0)
                    // A negative size means this track has no more samples.
                    if (info.size < 0) break
                    val sampleTime = extractor.sampleTime
                    // A sample stamped exactly at endUs is still written; the first later one ends
                    // the track.
                    if (sampleTime > endUs) break
                    // The earliest and latest timestamps are kept across all tracks, not per
                    // track.
                    if (firstSampleUs < 0 || sampleTime < firstSampleUs) firstSampleUs = sampleTime
                    if (sampleTime > lastSampleUs) lastSampleUs = sampleTime
                    info.presentationTimeUs = sampleTime
                    // The extractor's sync flag is mapped to the muxer's key-frame flag, so
                    // seekable frames stay marked in the output.
                    info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                        MediaCodec.BUFFER_FLAG_KEY_FRAME
                    } else {
                        0
                    }
                    muxer.writeSampleData(muxerTrack, buffer, info)
                    extractor.advance()
                }
                extractor.unselectTrack(trackIndex)
            }
            muxer.stop()

            // Estimate the trimmed length from the output timestamps (the
            // returned clip may start a little early at the sync frame).
            val clipStartMs = maxOf(0L, firstSampleUs / 1000L).coerceAtMost(startMs)
            val estimatedMs = if (lastSampleUs >= 0 && firstSampleUs >= 0) (lastSampleUs - firstSampleUs) / 1000L else 0L
            // With end 5000, clipStart 800 and last sample 4,900,000 µs: estimated is 4100, plus
            // 40 is 4140, and the cap 5000 − 800 = 4200 leaves 4140.
            val durationMs = minOf(endMs - clipStartMs, estimatedMs + 40).coerceAtLeast(0)

            return mapOf(
                "uri" to Uri.fromFile(outFile).toString(),
                "byteSize" to outFile.length().toDouble(),
                "durationMs" to durationMs.toDouble(),
            )
        } catch (error: Exception) {
            outFile.delete()
            // CodedExceptions keep their own message; any other error is wrapped with its message.
            throw if (error is CodedException) error
                  else CodedException("Could not trim this video: ${error.message}")
        } finally {
            // Any error from releasing the muxer is swallowed so the extractor is still released.
            try { muxer?.release() } catch (_: Exception) { }
            extractor.release()
        }
    }
}
