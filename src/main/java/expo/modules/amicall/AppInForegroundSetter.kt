/*
 * Sets CallRingState's foreground flag from the first argument, then returns true.
 */
package expo.modules.amicall

class AppInForegroundSetter : (Array<Any?>) -> Any {
    override fun invoke(args: Array<Any?>): Any {
        val value = args[0] as Boolean
        CallRingState.appInForeground.set(value)
        return true
    }
}
