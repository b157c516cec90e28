// Stand-in for React Native's HeadlessJsTaskService: a service that starts a headless JS task in the
// React context that the host has running.
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.facebook.react.jstasks.HeadlessJsTaskConfig

abstract class HeadlessJsTaskService : Service() {
  /** The React context that the host has running, null when none. */
  protected val reactContext: Context?
    get() = runningContext

  protected abstract fun getTaskConfig(intent: Intent): HeadlessJsTaskConfig?

  override fun onBind(intent: Intent?): IBinder? = null

  /** Starts the task that [getTaskConfig] names in the running React context. */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = intent?.let { getTaskConfig(it) } ?: return START_NOT_STICKY
    checkNotNull(reactContext) { "No React context runs for task ${config.taskKey}" }
    startedTasks.add(config)
    return START_REDELIVER_INTENT
  }

  companion object {
    /** Set by the host while its React context runs. */
    @Volatile var runningContext: Context? = null

    /** The tasks started in that context, in order, for the JS side to run. */
    val startedTasks = mutableListOf<HeadlessJsTaskConfig>()
  }
}
