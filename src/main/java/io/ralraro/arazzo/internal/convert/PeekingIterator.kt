/*
 * Wraps an iterator so that callers can look at the next element before consuming it. peek reads
 * an element and stores it, and next returns a stored element, null included, before reading the
 * source again.
 */
package io.ralraro.arazzo.internal.convert

class PeekingIterator<T>(private val source: Iterator<T>) : PathIterator<T> {
    private var peeked: Peeked<T>? = null

    override fun hasNext(): Boolean = peeked != null || source.hasNext()

    override fun next(): T {
        peeked?.let {
            peeked = null
            return it.value
        }
        return source.next()
    }

    override fun peek(): T {
        peeked?.let { return it.value }
        val value = source.next()
        peeked = Peeked(value)
        return value
    }

    override fun toList(): List<T> {
        return buildList { while (hasNext()) add(next()) }
    }
}
