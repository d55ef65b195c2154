/*
 * A mutable tree of maps, lists and leaves built from plain state. add writes a value at a dotted,
 * bracketed or pointer path, creating the containers on the way; build turns the tree back into
 * plain maps and lists.
 */
package io.ralraro.arazzo.internal.convert

sealed class Node<T> {
    abstract fun build(): T

    class MapNode<V>(val children: MutableMap<String, V>) : Node<Map<String, Any?>>() {
        override fun build(): Map<String, Any?> = children.mapValues { (_, child) -> (child as? Node<*>)?.build() ?: child }
    }

    class ListNode<V>(val items: MutableList<V>) : Node<List<Any?>>() {
        override fun build(): List<Any?> = items.map { (it as? Node<*>)?.build() ?: it }
    }

    data class Leaf(val value: Any?) : Node<Any?>() {
        override fun build(): Any? = value
    }

    /**
     * Missing containers along the path are created from the segments; an existing leaf on the
     * way stops the walk. The last segment is written only when it is absent or overwrite is set.
     */
    fun add(path: String, value: Any?, overwrite: Boolean) {
        val segments = PathSegment.PathParser.parse(path)
        var current: Node<*> = this
        segments.forEachIndexed { index, segment ->
            val last = index == segments.lastIndex
            val existing = current.child(segment)
            if (last) {
                if (existing == null || overwrite) current.put(segment, Leaf(value))
                return
            }
            val next = existing ?: segments[index + 1].toNode().also { if (!current.put(segment, it)) return }
            if (next is Leaf) return
            current = next
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun child(segment: PathSegment): Node<*>? = when {
        this is MapNode<*> && segment is PathSegment.KeySegment -> children[segment.key] as Node<*>?
        this is ListNode<*> && segment is PathSegment.IndexSegment -> items.getOrNull(segment.index) as Node<*>?
        else -> null
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(segment: PathSegment, node: Node<*>): Boolean = when {
        this is MapNode<*> && segment is PathSegment.KeySegment -> {
            (children as MutableMap<String, Any?>)[segment.key] = node; true
        }
        this is ListNode<*> && segment is PathSegment.IndexSegment && segment.index in 0..items.size -> {
            val list = items as MutableList<Any?>
            if (segment.index == list.size) list.add(node) else list[segment.index] = node
            true
        }
        else -> false
    }

    companion object {
        fun of(state: Map<String, Any?>): MapNode<Node<*>> =
            MapNode(state.mapValuesTo(mutableMapOf()) { (_, value) -> wrap(value) })

        private fun wrap(value: Any?): Node<*> = when (value) {
            is Node<*> -> value
            is Map<*, *> -> MapNode(value.entries.associateTo(mutableMapOf()) { (k, v) -> k.toString() to wrap(v) })
            is List<*> -> ListNode(value.mapTo(mutableListOf()) { wrap(it) })
            else -> Leaf(value)
        }
    }
}
