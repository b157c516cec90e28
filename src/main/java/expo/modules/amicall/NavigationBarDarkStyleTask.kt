/*
 * Runnable that passes the captured activity and dark flag to the module's navigation-bar styling
 * routine.
 */
package expo.modules.amicall

import android.app.Activity

class NavigationBarDarkStyleTask(private val module: AmiCallModule, private val activity: Activity, private val dark: Boolean) : Runnable {
    override fun run() = module.applyNavigationBarStyle(activity, dark)
}
