/*
 * Returns a copy of a value tree with placeholder strings swapped for values from a resolver
 * function. The cursor carries the resolver unchanged down the tree, objects and arrays are
 * rebuilt with each child transformed, and scalars that are not placeholders pass through as they
 * are. transform takes its own resolver per call, while rootContext uses the one passed to the
 * constructor, which by default resolves every name to NullValue.
 */
package io.ralraro.arazzo.internal.evaluation

import io.ralraro.arazzo.internal.action.PlaceholderUtils
import io.ralraro.core.log.logger
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class ValueTransformer(
    override val store: Store<Value, (String) -> Value> = HashStore(),
    resolver: (String) -> Value = { NullValue },
) : StepMutation<Value, (String) -> Value> {

    // Built from the constructor resolver; transform uses it unless it is given its own.
    override val rootContext: Cursor<(String) -> Value> = Cursor(resolver)

    fun transform(value: Value, resolver: (String) -> Value = rootContext.value): Value =
        visitValue(value, Cursor(resolver))

    override fun visitScalar(value: ScalarValue, p: Cursor<(String) -> Value>): Value =
        if (isPlaceholder(value)) p.value(unwrapName(value)) else value

    override fun visitObject(
        value: JSONObjectValue,
        p: Cursor<(String) -> Value>,
    ): JSONObjectValue =
        JSONObjectValue(value.jsonObject.mapValues { (_, v) -> visitValue(v, p) })

    override fun visitArray(
        value: JSONArrayValue,
        p: Cursor<(String) -> Value>,
    ): JSONArrayValue =
        JSONArrayValue(value.list.map { visitValue(it, p) })

    // Unsupported value kinds are kept unchanged instead of failing the whole transform.
    override fun visitGeneric(value: Value, p: Cursor<(String) -> Value>): Value {
        logger.debug("Skipping generic value of class ${value::class.simpleName}, can't process")
        return value
    }

    private fun isPlaceholder(value: Value): Boolean =
        value is StringValue && PlaceholderUtils.isPlaceholder(value.string)

    private fun unwrapName(value: Value): String =
        when (value) {
            is StringValue -> PlaceholderUtils.unwrapPlaceholder(value.string).substring(1)
            else -> throw IllegalArgumentException("Expected StringValue, got ${value::class.simpleName}")
        }
}
