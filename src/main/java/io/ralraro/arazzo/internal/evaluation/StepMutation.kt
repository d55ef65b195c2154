/*
 * A visitor over a value tree: visitValue dispatches on the kind of value, and each visitor
 * supplies what objects, arrays, scalars and other values turn into.
 */
package io.ralraro.arazzo.internal.evaluation

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

interface StepMutation<R, C> {
    val store: Store<R, C>
    val rootContext: Cursor<C>

    fun visitValue(value: Value, p: Cursor<C>): R = when (value) {
        is JSONObjectValue -> visitObject(value, p)
        is JSONArrayValue -> visitArray(value, p)
        is ScalarValue -> visitScalar(value, p)
        else -> visitGeneric(value, p)
    }

    fun visitScalar(value: ScalarValue, p: Cursor<C>): R
    fun visitObject(value: JSONObjectValue, p: Cursor<C>): R
    fun visitArray(value: JSONArrayValue, p: Cursor<C>): R
    fun visitGeneric(value: Value, p: Cursor<C>): R
}
