// Stand-in for React Native's Arguments: creates the map that a headless task receives.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap(): MutableMap<String, Any?> = mutableMapOf()
}
