/*
 * Reads a value out of a value tree by a runtime-expression path such as "inputs.id",
 * "steps.s1.outputs.token", "response.body#/items/0/id" or "response.header.X-Id". Header names
 * match ignoring case. A path that leads nowhere throws NoSuchElementException.
 */
package io.ralraro.arazzo.internal.evaluation.values

import io.ralraro.arazzo.internal.convert.PathSegment
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class ValueLookup {
    fun lookup(value: Value, name: String): Value {
        val expression = name.trim().removePrefix("$").removePrefix("{").removeSuffix("}").removePrefix("$")
        val dotted = expression.substringBefore("#")
        val pointer = expression.substringAfter("#", "")
        val segments = PathSegment.PathParser.parse(dotted) + PathSegment.PathParser.parse(pointer)
        return segments.fold(value) { current, segment -> step(current, segment, name) }
    }

    private fun step(current: Value, segment: PathSegment, name: String): Value = when {
        current is JSONObjectValue && segment is PathSegment.KeySegment ->
            current.jsonObject[segment.key]
                ?: current.jsonObject.entries.firstOrNull { it.key.equals(segment.key, ignoreCase = true) }?.value
        current is JSONObjectValue && segment is PathSegment.IndexSegment -> current.jsonObject[segment.index.toString()]
        current is JSONArrayValue && segment is PathSegment.IndexSegment -> current.list.getOrNull(segment.index)
        else -> null
    } ?: throw NoSuchElementException("No value at ${segment.pathSoFar} for $name")
}
