package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.action.PlaceholderUtils
import io.ralraro.arazzo.internal.parser.models.valueToPlain
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value

/** The values a workflow run has gathered (inputs, steps.<id>.outputs, the last request and response) as one object. */
data class DataContext(private val value: JSONObjectValue) {
    fun asValue(): JSONObjectValue = value

    @Suppress("UNCHECKED_CAST")
    fun asMap(): Map<String, Any?> = valueToPlain(value) as Map<String, Any?>

    /** Objects are merged key by key; anything else in other replaces this context's value. */
    fun merge(other: DataContext): DataContext = DataContext(deepMerge(value, other.value) as JSONObjectValue)

    fun withStepOutput(stepId: String, output: Value): DataContext =
        merge(DataContext(JSONObjectValue(mapOf("steps" to JSONObjectValue(mapOf(stepId to JSONObjectValue(mapOf("outputs" to output))))))))

    /** The value at an expression such as steps.s1.outputs.id or $response.body#/id; NullValue when absent. */
    fun resolve(expression: String): Value = lookupValue(expression)

    fun lookupValue(expression: String): Value {
        val path = PlaceholderUtils.normalize(expression)
        return Regex("""[^.\[\]]+""").findAll(path).map { it.value }.fold(value as Value?) { current, segment ->
            when (current) {
                is JSONObjectValue -> current.jsonObject[segment]
                is JSONArrayValue -> segment.toIntOrNull()?.let(current.list::getOrNull)
                else -> null
            }
        } ?: NullValue
    }

    companion object {
        fun fromMap(map: Map<String, Value>): DataContext = DataContext(JSONObjectValue(map))

        private fun deepMerge(left: Value, right: Value): Value = when {
            left is JSONObjectValue && right is JSONObjectValue ->
                JSONObjectValue(left.jsonObject + right.jsonObject.mapValues { (key, v) -> left.jsonObject[key]?.let { deepMerge(it, v) } ?: v })
            else -> right
        }
    }
}
