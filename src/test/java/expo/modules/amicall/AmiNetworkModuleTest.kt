/*
 * Checks that AmiNetworkModule reports satellite only while it observes the network.
 * OnStartObserving registers one network callback, capability changes and losses on that callback
 * move the isSatellite value, and OnStopObserving unregisters it. The test expects an event only
 * when the value changes.
 */
package expo.modules.amicall

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import expo.modules.kotlin.AppContext
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AmiNetworkModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = AmiNetworkModule()
  private val network = AppContext(app).install(module)
  private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  /**
   * Returns null when no event arrives within a second, so a test can tell "no change" apart from
   * false.
   */
  private fun satelliteEvent() = module.events.poll(1, TimeUnit.SECONDS)?.let { (name, body) ->
    assertEquals("onSatelliteChange", name)
    body!!.getBoolean("satellite")
  }

  @Test
  fun satelliteStateFollowsTheBestNetworkWhileObserved() {
    assertEquals(false, network.call("isSatellite"))
    network.runHook("OnStartObserving")
    val callback = shadowOf(cm).networkCallbacks.single()
    val satellite = ShadowNetworkCapabilities.newInstance()
    shadowOf(satellite).addTransportType(TRANSPORT_SATELLITE)

    // The same satellite capabilities arrive twice but give a single true event, which the empty
    // poll below confirms.
    callback.onCapabilitiesChanged(cm.activeNetwork!!, satellite)
    callback.onCapabilitiesChanged(cm.activeNetwork!!, satellite)
    assertEquals(true, network.call("isSatellite"))
    assertEquals(true, satelliteEvent())
    assertNull(module.events.poll())

    // Losing the network counts as not satellite and emits false.
    callback.onLost(cm.activeNetwork!!)
    assertEquals(false, satelliteEvent())

    network.runHook("OnStopObserving")
    assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    // Once observing stops, the value reads false again.
    assertFalse(network.call("isSatellite") as Boolean)
  }

  @Test
  fun ordinaryNetworkIsNotSatellite() {
    network.runHook("OnStartObserving")
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    // Wi-Fi after a false start is no change, so no event is sent.
    shadowOf(cm).networkCallbacks.single().onCapabilitiesChanged(cm.activeNetwork!!, wifi)
    assertEquals(false, network.call("isSatellite"))
    assertNull(module.events.poll())
  }
}
