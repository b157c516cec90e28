/*
 * Sets up the WebRTC module's options singleton by reflection, then routes call-cancel events to
 * the module's listener. Each reflective block sits in its own runCatching, so a missing class or
 * field skips only that block and the listener assignment still runs.
 */
package expo.modules.amicall

import org.webrtc.audio.JavaAudioDeviceModule

class WebRtcOptionsSetup(private val module: AmiCallModule) : () -> Unit {
    override fun invoke() = configure()

    fun configure() {
        runCatching {
            val cls = Class.forName("com.oney.WebRTCModule.WebRTCModuleOptions")
            val options = cls.getMethod("getInstance").invoke(null)
            cls.getField("enableMediaProjectionService").setBoolean(options, true)
        }

        runCatching {
            val cls = Class.forName("com.oney.WebRTCModule.WebRTCModuleOptions")
            val options = cls.getMethod("getInstance").invoke(null)
            val adm = cls.getField("audioDeviceModule")
            val rc = module.appContext.reactContext
            // Keeps any audio device module already set, and builds one only once a React context
            // exists.
            if (adm.get(options) == null && rc != null) {
                adm.set(options, JavaAudioDeviceModule.builder(rc)
                    .setUseLowLatency(true)
                    .setEnableVolumeLogger(false)
                    .createAudioDeviceModule())
            }
        }

        // Route call-cancel events to this module's listener.
        CallRingState.onCallCancelled = module.cancelListener
    }
}
