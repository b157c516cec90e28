// Stand-in for expo-modules-core's AppContext (the Expo host): what a module reads of the running app.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null) {
  /** Creates a module on this context, as the host loads it, and runs its OnCreate. */
  fun install(module: Module): ModuleDefinitionBuilder {
    module.appContext = this
    return module.definition().also { it.runHook("OnCreate") }
  }
}
