/*
 * Runnable that forwards the captured activity and enabled flag to the module's lock-screen
 * display routine.
 */
package expo.modules.amicall

import android.app.Activity

class ShowOverLockScreenTask(private val module: AmiCallModule, private val activity: Activity, private val enabled: Boolean) : Runnable {
    override fun run() = module.applyShowOverLockScreen(activity, enabled)
}
