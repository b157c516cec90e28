package expo.modules.amicall

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.core.os.bundleOf
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Numeric values of the Android platform constants used by AmiNetworkModule.
internal const val NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED = 37
/**
 * These are passed straight to hasTransport and hasCapability, so both must equal the platform
 * values.
 */
internal const val TRANSPORT_SATELLITE = 10

/**
 * Phone-local network state.
 *
 * `isSatellite()` is true when the best-matching Internet network is satellite OR
 * bandwidth-constrained. While observed, changes are sent as `onSatelliteChange`.
 *
 * This only sees the PHONE's own link.
 */
class AmiNetworkModule : Module() {
  private var callback: ConnectivityManager.NetworkCallback? = null
  private var thread: HandlerThread? = null
  /**
   * Last published state, read by isSatellite() and changed only through publish(). It stays false
   * until observing starts on API 31+.
   */
  private var onSatellite = false

  override fun definition() = ModuleDefinition {
    Name("AmiNetwork")

    Events("onSatelliteChange")

    Function("isSatellite") { onSatellite }

    OnStartObserving { start() }
    OnStopObserving { stop() }
    OnDestroy { stop() }
  }

  private fun publish(value: Boolean) {
    // Events fire only on a change, so a seed and a first callback with the same value send at
    // most one event.
    if (value == onSatellite) return
    onSatellite = value
    sendEvent("onSatelliteChange", bundleOf("satellite" to value))
  }

  private fun isConstrained(nc: NetworkCapabilities): Boolean {
    // TRANSPORT_SATELLITE only exists from API 35.
    val satelliteTransport = Build.VERSION.SDK_INT >= 35 &&
      nc.hasTransport(TRANSPORT_SATELLITE)

    // NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED only exists from API 36; its absence marks a
    // bandwidth-constrained network.
    val constrained = Build.VERSION.SDK_INT >= 36 &&
      !nc.hasCapability(NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED)
    // Either test alone marks the network as constrained. Below API 35 both tests are false.
    return satelliteTransport || constrained
  }

  private fun start() {
    // registerBestMatchingNetworkCallback needs API 31; below that onSatellite stays false.
    if (callback != null || Build.VERSION.SDK_INT < 31) return

    val cm = appContext.reactContext
      ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return

    // Seed the current state from the active network, if there is one.
    try {
      val activeNetwork = cm.activeNetwork
      if (activeNetwork != null) {
        val current = cm.getNetworkCapabilities(activeNetwork)
        if (current != null) publish(isConstrained(current))
      }
    } catch (_: Exception) { /* best-effort seed */ }

    val request = NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

    if (Build.VERSION.SDK_INT >= 36) {
      try {
        // Let bandwidth-constrained networks match too, so they can be reported.
        request.removeCapability(NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED)
      } catch (_: Exception) { /* fall through and request only Internet */ }
    }

    // Callbacks are delivered on a dedicated background thread.
    val thread = HandlerThread("AmiSatelliteMonitor").apply { start() }
    val monitor = object : ConnectivityManager.NetworkCallback() {
      override fun onCapabilitiesChanged(network: Network, nc: NetworkCapabilities) {
        publish(isConstrained(nc))
      }
      override fun onLost(network: Network) {
        // Connectivity lost entirely → not satellite.
        publish(false)
      }
    }
    // If registration throws, the thread is quit and callback stays null, so a later start() tries
    // again.
    try {
      cm.registerBestMatchingNetworkCallback(request.build(), monitor, Handler(thread.looper))
      callback = monitor
      this.thread = thread
    } catch (_: Exception) {
      thread.quitSafely()
    }
  }

  /**
   * Unregisters before quitting the thread. After stopping, onSatellite keeps its last value.
   */
  private fun stop() {
    val cb = callback ?: return
    appContext.reactContext?.getSystemService(Context.CONNECTIVITY_SERVICE)
      ?.let { it as? ConnectivityManager }
      ?.let { try { it.unregisterNetworkCallback(cb) } catch (_: Exception) {} }
    callback = null
    thread?.quitSafely()
    thread = null
  }
}
