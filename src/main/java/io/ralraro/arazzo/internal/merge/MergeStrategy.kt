/*
 * The parts of a value merge: how to tell scalars, objects and arrays apart, what to do when two
 * scalars clash, and the walk that hands each pair to the matching merge function.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

interface ValueOperations<V, S : V, O : V, A : V> {
    fun asScalar(value: V): S?
    fun asObject(value: V): O?
    fun asArray(value: V): A?
}

object DefaultValueOperations : ValueOperations<Value, ScalarValue, JSONObjectValue, JSONArrayValue> {
    override fun asScalar(value: Value): ScalarValue? = value as? ScalarValue
    override fun asObject(value: Value): JSONObjectValue? = value as? JSONObjectValue
    override fun asArray(value: Value): JSONArrayValue? = value as? JSONArrayValue
}

/** THROW_ON_CONFLICT refuses to merge values of different kinds; KEEP_SECOND takes the second. */
enum class ConflictPolicy { THROW_ON_CONFLICT, KEEP_SECOND }

/** Which of two clashing scalars wins: OVERWRITE the second, RETAIN the first. */
enum class ConflictResolution { OVERWRITE, RETAIN }

interface MergeStrategy<V, S : V, O : V, A : V> {
    val operations: ValueOperations<V, S, O, A>
    val conflictPolicy: ConflictPolicy
    val conflictResolution: ConflictResolution

    fun mergeScalar(a: S, b: S): S
    fun mergeObject(a: O, b: O): O
    fun mergeArray(a: A, b: A): A

    fun mergeValue(a: V, b: V): V {
        operations.asObject(a)?.let { x -> operations.asObject(b)?.let { y -> return mergeObject(x, y) } }
        operations.asArray(a)?.let { x -> operations.asArray(b)?.let { y -> return mergeArray(x, y) } }
        operations.asScalar(a)?.let { x -> operations.asScalar(b)?.let { y -> return mergeScalar(x, y) } }
        return when (conflictPolicy) {
            ConflictPolicy.THROW_ON_CONFLICT -> throw IllegalArgumentException("Cannot merge $a with $b")
            ConflictPolicy.KEEP_SECOND -> b
        }
    }
}
