/*
 * Wraps an iterator so that callers can look at the next element before consuming it. peek reads
 * an element and stores it, and next returns a stored non-null element before reading the source
 * again.
 */
package io.ralraro.arazzo.internal.convert

class PeekingIterator(private val source: Iterator<Any?>) : PathIterator {
    private var peeked: Peeked<Any?>? = null

    override fun hasNext(): Boolean = peeked != null || source.hasNext()

    override fun next(): Any? {
        peeked?.value?.let {
            peeked = null
            return it
        }
        return source.next()
    }

    override fun peek(): Any? {
        peeked?.value?.let { return it }
        val value = source.next()
        peeked = Peeked(value)
        return value
    }

    override fun toList(): List<Any?> {
        return generateSequence { next() }.toList()
    }
}
