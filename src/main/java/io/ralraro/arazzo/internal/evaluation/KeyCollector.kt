/*
 * Flattens a value tree into a map from each node's path to that node. The cursor carries the list
 * of segments leading to the current node; keys add their name and array items add "[index]", and
 * joinPath folds the list into one string with ExpressionHelpers.combinePath, starting from "". In
 * PathMode.ALL every object, array and scalar gets an entry, and in PRIMITIVE mode only scalars
 * do.
 */
package io.ralraro.arazzo.internal.evaluation

import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class KeyCollector(
    override val store: Store<Map<String, Value>, List<String>> = HashStore(),
    private val mode: PathMode = PathMode.ALL,
) : StepMutation<Map<String, Value>, List<String>> {

    override val rootContext: Cursor<List<String>> = Cursor(emptyList())

    companion object {
        fun Cursor<List<String>>.joinPath(): String =
            this.value.fold("") { acc, segment -> ExpressionHelpers.combinePath(acc, segment) }

        fun Cursor<List<String>>.appendSegment(segment: String): Cursor<List<String>> =
            replace(this.value + segment)
    }

    override fun visitScalar(value: ScalarValue, p: Cursor<List<String>>): Map<String, Value> =
        leafEntry(value, p)

    override fun visitObject(
        value: JSONObjectValue,
        p: Cursor<List<String>>,
    ): Map<String, Value> = buildMap {
        // The container's own entry goes in before its children, so a child with the same joined
        // path would overwrite it.
        putAll(leafEntry(value, p))
        value.jsonObject.forEach { (key, child) -> putAll(visitValue(child, p.appendSegment(key))) }
    }

    override fun visitArray(value: JSONArrayValue, p: Cursor<List<String>>): Map<String, Value> =
        buildMap {
            putAll(leafEntry(value, p))
            // Segments such as "[0]" and "[1]" mark positions; the element order decides which
            // index each item gets.
            value.list.forEachIndexed { index, item ->
                putAll(visitValue(item, p.appendSegment("[$index]")))
            }
        }

    override fun visitGeneric(value: Value, p: Cursor<List<String>>): Map<String, Value> =
        leafEntry(value, p)

    private fun leafEntry(value: Value, p: Cursor<List<String>>): Map<String, Value> =
        if (mode == PathMode.PRIMITIVE && value !is ScalarValue) emptyMap()
        else mapOf(p.joinPath() to value)
}
