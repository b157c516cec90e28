/*
 * Runnable that forwards the captured activity and keepOn flag to the module's keep-screen-on
 * routine.
 */
package expo.modules.amicall

import android.app.Activity

class KeepScreenOnTask(private val module: AmiCallModule, private val activity: Activity, private val keepOn: Boolean) : Runnable {
    override fun run() = module.applyKeepScreenOn(activity, keepOn)
}
