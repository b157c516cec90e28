// Stand-in for expo-modules-core's Module, ModuleDefinition and ModuleDefinitionBuilder (the Expo
// host). The builder keeps every closure of a definition, so that a host can call a function by name,
// run the lifecycle hooks and receive the events that the module sends.
package expo.modules.kotlin.modules

import android.content.Intent
import android.os.Bundle

import expo.modules.kotlin.AppContext

import java.util.concurrent.LinkedBlockingQueue

abstract class Module {
  lateinit var appContext: AppContext

  /** Events sent so far, in order, as (name, body); the host takes them from here. */
  val events = LinkedBlockingQueue<Pair<String, Bundle?>>()

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Bundle?) {
    events.add(name to body)
  }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionBuilder =
  ModuleDefinitionBuilder(this).apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder(val module: Module) {
  var name = ""
  var eventNames = listOf<String>()
  val functions = HashMap<String, (Array<out Any?>) -> Any?>()
  private val hooks = HashMap<String, (Any?) -> Unit>()

  /** Calls the function [name] with [args]; an AsyncFunction returns its value or throws. */
  fun call(name: String, vararg args: Any?): Any? =
    (functions[name] ?: throw IllegalArgumentException("No function $name in ${this.name}"))(args)

  /** Runs the lifecycle hook [hook] (OnCreate, OnNewIntent, ...) when the module has one. */
  fun runHook(hook: String, arg: Any? = null) {
    hooks[hook]?.invoke(arg)
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    eventNames = names.toList()
  }

  /** A function of any arity; the host passes its arguments in order. */
  fun Function(name: String, body: Function<*>) {
    functions[name] = { args ->
      when (body) {
        is Function0<*> -> body()
        is Function1<*, *> -> (body as (Any?) -> Any?)(args[0])
        is Function3<*, *, *, *> -> (body as (Any?, Any?, Any?) -> Any?)(args[0], args[1], args[2])
        else -> (body as (Any?, Any?, Any?, Any?) -> Any?)(args[0], args[1], args[2], args[3])
      }
    }
  }

  /** The host awaits these; here they run at once, returning their value or throwing. */
  fun AsyncFunction(name: String, body: Function<*>) = Function(name, body)

  fun OnCreate(body: () -> Unit) = hook("OnCreate") { body() }
  fun OnDestroy(body: () -> Unit) = hook("OnDestroy") { body() }
  fun OnStartObserving(body: () -> Unit) = hook("OnStartObserving") { body() }
  fun OnStopObserving(body: () -> Unit) = hook("OnStopObserving") { body() }
  fun OnActivityEntersForeground(body: () -> Unit) = hook("OnActivityEntersForeground") { body() }
  fun OnActivityEntersBackground(body: () -> Unit) = hook("OnActivityEntersBackground") { body() }
  fun OnNewIntent(body: (Intent) -> Unit) = hook("OnNewIntent") { body(it as Intent) }

  private fun hook(hook: String, body: (Any?) -> Unit) {
    hooks[hook] = body
  }
}
