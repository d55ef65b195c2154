/*
 * Merges two JSON values into one, walking objects key by key and arrays index by index, handing
 * every entry found on both sides to mergeValue and settling scalar clashes by the
 * conflictResolution setting.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

internal class ValueMerger(
    override val operations: ValueOperations<Value, ScalarValue, JSONObjectValue, JSONArrayValue> = DefaultValueOperations,
    override val conflictPolicy: ConflictPolicy = ConflictPolicy.THROW_ON_CONFLICT,
    override val conflictResolution: ConflictResolution = ConflictResolution.OVERWRITE,
) : MergeStrategy<Value, ScalarValue, JSONObjectValue, JSONArrayValue> {
    /**
     * OVERWRITE keeps the second value and RETAIN the first, so for a=1 and b=2 the results are 2
     * and 1; conflictPolicy is not read here.
     */
    override fun mergeScalar(a: ScalarValue, b: ScalarValue): ScalarValue {
        return when (conflictResolution) {
            ConflictResolution.OVERWRITE -> b
            ConflictResolution.RETAIN -> a
        }
    }

    override fun mergeObject(a: JSONObjectValue, b: JSONObjectValue): JSONObjectValue {
        // Union of keys, with a's keys in their order first and then keys only in b, so {x,y} and
        // {y,z} give x, y, z.
        val keys = a.jsonObject.keys + b.jsonObject.keys
        val merged = keys.associateWith { key ->
            val aVal = a.jsonObject[key]
            val bVal = b.jsonObject[key]
            // A key present in only one object is copied unchanged; the throw cannot fire because
            // every key came from one of the two maps.
            when {
                aVal != null && bVal != null -> mergeValue(aVal, bVal)
                else -> aVal ?: bVal ?: throw IllegalArgumentException("No value for $key, unreachable!")
            }
        }
        return JSONObjectValue(merged)
    }

    override fun mergeArray(a: JSONArrayValue, b: JSONArrayValue): JSONArrayValue {
        // The result is as long as the longer array: for sizes 2 and 4, indices 0 and 1 are merged
        // pairwise and indices 2 and 3 come from b alone.
        val merged = (0 until maxOf(a.list.size, b.list.size)).map { idx ->
            val aVal = a.list.getOrNull(idx)
            val bVal = b.list.getOrNull(idx)
            when {
                aVal != null && bVal != null -> mergeValue(aVal, bVal)
                else -> aVal ?: bVal ?: throw IllegalArgumentException("No value at index $idx, unreachable!")
            }
        }
        return JSONArrayValue(merged)
    }
}
