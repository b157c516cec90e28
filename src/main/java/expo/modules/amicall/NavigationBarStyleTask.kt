/*
 * Runnable that passes the captured activity and darkButtons flag to the module's navigation-bar
 * styling routine when run.
 */
package expo.modules.amicall

import android.app.Activity

class NavigationBarStyleTask(private val module: AmiCallModule, private val activity: Activity, private val darkButtons: Boolean) : Runnable {
    override fun run() = module.applyNavigationBarStyle(activity, darkButtons)
}
