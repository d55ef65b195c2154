/*
 * The context handed down a value walk; replace gives a cursor for a child.
 */
package io.ralraro.arazzo.internal.evaluation

data class Cursor<C>(val value: C) {
    fun replace(value: C): Cursor<C> = Cursor(value)
}
