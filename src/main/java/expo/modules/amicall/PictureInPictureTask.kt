/*
 * Runnable that applies the module's picture-in-picture parameters to the activity, discarding any
 * exception thrown.
 */
package expo.modules.amicall

import android.app.Activity

class PictureInPictureTask(private val activity: Activity, private val module: AmiCallModule) : Runnable {
    override fun run() {
        runCatching { activity.setPictureInPictureParams(module.buildParams()) }
    }
}
