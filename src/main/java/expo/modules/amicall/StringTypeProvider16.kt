/*
 * Supplies the reflected Kotlin type for String when invoked; holds no state.
 */
package expo.modules.amicall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class StringTypeProvider16 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
