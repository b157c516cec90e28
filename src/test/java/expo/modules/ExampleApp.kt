package expo.modules

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The Expo app's part, with Robolectric as Android: loads the modules that expo-module.config.json
 * names onto one AppContext, runs their OnCreate and calls one function of each.
 * Run it with `mvn -B test -Dtest=ExampleApp`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
  @Test
  fun start() {
    // The app was opened by a share from another app.
    val launch = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello from another app")
    val activity = Robolectric.buildActivity(Activity::class.java, launch).setup().get()
    val appContext = AppContext(activity.application, activity)

    // A one-track recording stands in for the camera's.
    val video = File(activity.cacheDir, "recording.mp4").apply { writeText("video") }.path
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), format, ByteArray(64))

    val calls = mapOf(
      "AmiCall" to listOf("setAppInForeground", true),
      "AmiNetwork" to listOf("isSatellite"),
      "AmiNfc" to listOf("isSupported"),
      "AmiShare" to listOf("takeShare"),
      "AmiMedia" to listOf("trimVideo", video, 0.0, 1000.0),
    )
    val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (index in 0 until modules.length()) {
      val module = Class.forName(modules.getString(index)).getDeclaredConstructor().newInstance() as Module
      val definition = appContext.install(module)
      val call = calls.getValue(definition.name)
      val function = call[0] as String
      println("${definition.name}.$function -> ${definition.call(function, *call.drop(1).toTypedArray())}")
    }
  }
}
