/*
 * A path to a value in the state, compared after normalization, so "$response.body#/id" and
 * "response.body.id" are the same path.
 */
package io.ralraro.arazzo.internal.assertion.path

import io.ralraro.arazzo.internal.convert.ExpressionHelpers

class PropertyPath(raw: String) {
    val path: String = ExpressionHelpers.toKey(raw)

    override fun equals(other: Any?): Boolean = other is PropertyPath && other.path == path
    override fun hashCode(): Int = path.hashCode()
    override fun toString(): String = path
}
