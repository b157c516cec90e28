/*
 * Runnable that asks the module to keep the activity's screen on, always passing true.
 */
package expo.modules.amicall

import android.app.Activity

class KeepScreenOnAlwaysTask(private val module: AmiCallModule, private val activity: Activity) : Runnable {
    override fun run() = module.applyKeepScreenOn(activity, true)
}
