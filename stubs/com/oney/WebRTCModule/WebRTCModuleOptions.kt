// Stand-in for react-native-webrtc's WebRTCModuleOptions: the options that the WebRTC module reads
// when it starts.
package com.oney.WebRTCModule

import org.webrtc.audio.AudioDeviceModule

class WebRTCModuleOptions {
  @JvmField var enableMediaProjectionService = false
  @JvmField var audioDeviceModule: AudioDeviceModule? = null

  companion object {
    private val instance = WebRTCModuleOptions()

    @JvmStatic
    fun getInstance() = instance
  }
}
