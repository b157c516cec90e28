// Stand-in for expo-modules-core's CodedException: the error that a module function rejects with.
package expo.modules.kotlin.exception

open class CodedException(message: String?) : Exception(message)
