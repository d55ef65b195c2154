/*
 * Holds one value that PeekingIterator has read ahead from its source.
 */
package io.ralraro.arazzo.internal.convert

internal data class Peeked<T>(val value: T)
