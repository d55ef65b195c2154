/*
 * An iterator over path segments that can look at the next segment without consuming it.
 */
package io.ralraro.arazzo.internal.convert

interface PathIterator<T> : Iterator<T> {
    fun peek(): T
    fun toList(): List<T>
}

fun <T> Iterator<T>.asPathIterator(): PathIterator<T> = PeekingIterator(this)
