/*
 * Supplies the reflected Kotlin type for Boolean when invoked; holds no state.
 */
package expo.modules.amicall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class BooleanTypeProvider3 : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
