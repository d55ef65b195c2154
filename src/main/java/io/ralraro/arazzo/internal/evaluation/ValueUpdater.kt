/*
 * Writes a new value into a JSON-like value tree at a location given as a path string and returns
 * an updated copy. updateByPath parses the path into segments and wraps them in a single iterator
 * that the visit methods share through the cursor: each object or array step takes the next
 * segment and descends, and once the iterator runs out the replacement value is returned in place
 * of whatever was there. Missing intermediate nodes are created as empty objects or arrays. For
 * example, key "a" then index 0 applied to {} yields {"a": [newValue]}.
 */
package io.ralraro.arazzo.internal.evaluation

import io.ralraro.arazzo.internal.convert.PathIterator
import io.ralraro.arazzo.internal.convert.PathSegment
import io.ralraro.arazzo.internal.convert.asPathIterator
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueUpdater(
    override val store: Store<Value, UpdateContext> = HashStore(),
) : StepMutation<Value, UpdateContext> {

    /**
     * Holds no segments, so a visit started from this context returns NullValue immediately.
     */
    override val rootContext: Cursor<UpdateContext> = Cursor(UpdateContext.empty())

    /**
     * Whenever the segments are used up, the current node is replaced outright, whatever its type.
     */
    override fun visitValue(value: Value, p: Cursor<UpdateContext>): Value =
        if (!p.value.path.hasNext()) p.value.value else super.visitValue(value, p)

    fun updateByPath(value: Value, path: String, newValue: Value): Value {
        val pathIterator = PathSegment.PathParser.parse(path).iterator().asPathIterator()
        // The iterator is consumed during the walk, so each call parses a fresh one.
        return visitValue(value, Cursor(UpdateContext(pathIterator, newValue)))
    }

    inline fun <reified T : Value> updateByPathTyped(value: Value, path: String, newValue: Value): T {
        val result = updateByPath(value, path, newValue)
        // A failed cast raises IllegalStateException rather than returning null.
        return result as? T ?: error("Result cannot be cast to expected type: ${T::class}")
    }

    override fun visitScalar(value: ScalarValue, p: Cursor<UpdateContext>): Value =
        p.value.value.also {
            // Arriving here with segments left means the path goes below a scalar, which cannot
            // hold children.
            if (p.value.path.hasNext()) {
                error("Unexpected path segment at scalar: '${p.value.path.next()}'")
            }
        }

    override fun visitObject(value: JSONObjectValue, p: Cursor<UpdateContext>): JSONObjectValue {
        val path = p.value.path
        if (!path.hasNext()) error("Unexpected end of path")
        val segment = path.next()
        if (segment !is PathSegment.KeySegment) {
            error("Unexpected path segment at: '${segment.pathSoFar}', expected: ${PathSegment.KeySegment::class.simpleName} got ${segment::class.simpleName}")
        }
        // Whatever is placed here for a missing key is discarded if no segments follow, because
        // the next visit returns the new value.
        val currentValue = value.jsonObject[segment.key] ?: newContainer(path, segment)
        val updatedValue = visitValue(currentValue, p)
        // Only the touched key changes; the other entries keep their existing values in the copy.
        return value.copy(jsonObject = value.jsonObject + (segment.key to updatedValue))
    }

    override fun visitArray(value: JSONArrayValue, p: Cursor<UpdateContext>): JSONArrayValue {
        val path = p.value.path
        if (!path.hasNext()) error("Unexpected end of path")
        val segment = path.next()
        if (segment !is PathSegment.IndexSegment) {
            error("Unexpected path segment at: '${segment.pathSoFar}', expected: ${PathSegment.IndexSegment::class.simpleName} got ${segment::class.simpleName}")
        }
        // An index equal to the list size appends; anything beyond would leave a gap
        if (segment.index > value.list.size) error("Cannot skip indices. List size: ${value.list.size}, requested: ${segment.index}")

        // For an index equal to the size there is no element yet, so a new container is built as
        // for a missing key.
        val currentValue = value.list.getOrNull(segment.index) ?: newContainer(path, segment)
        val updatedValue = visitValue(currentValue, p)
        // An empty list can only reach this point with index 0, because of the size check, so it
        // becomes a one-element list.
        val newList = if (value.list.isNotEmpty()) value.list.withElement(segment.index, updatedValue) else listOf(updatedValue)
        return value.copy(list = newList)
    }

    override fun visitGeneric(value: Value, p: Cursor<UpdateContext>): Value {
        if (!p.value.path.hasNext()) return p.value.value
        error("Unexpected generic value: $value, can't process")
    }

    // Picks the container type for a missing node from the upcoming segment without consuming it
    private fun newContainer(path: PathIterator<PathSegment>, fallback: PathSegment): Value =
        when (if (path.hasNext()) path.peek() else fallback) {
            is PathSegment.KeySegment -> JSONObjectValue(emptyMap())
            is PathSegment.IndexSegment -> JSONArrayValue(emptyList())
        }

    companion object {
        /**
         * An index equal to the size appends and any smaller index replaces. For example, [a, b]
         * with index 2 gives [a, b, x], and with index 0 gives [x, b].
         */
        fun <T> List<T>.withElement(index: Int, element: T): List<T> =
            toMutableList().also { if (index == it.size) it.add(element) else it[index] = element }
    }
}
