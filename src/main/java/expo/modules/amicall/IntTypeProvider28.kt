/*
 * Supplies the reflected Kotlin type for Int when invoked; holds no state.
 */
package expo.modules.amicall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class IntTypeProvider28 : () -> KType {
    override fun invoke(): KType = typeOf<Int>()
}
