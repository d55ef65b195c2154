/*
 * Wraps another Request under a parameter key and passes most queries straight through to it. On
 * resolve, a partial result is rewrapped so the leftover work still carries the key, and a failure
 * reports this wrapper rather than the inner request. toPattern nests the inner pattern in a
 * one-field JSON object named by the key. resolveKey appends the key to incoming names
 * before delegating.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.arazzo.internal.request.ResolutionResult.PartiallyResolved
import io.ralraro.arazzo.internal.request.ResolutionResult.Resolved
import io.ralraro.arazzo.internal.request.ResolutionResult.Unresolved
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern

data class ParameterRequest(val key: String, val request: Request): Request {
    override val pattern: Pattern get() = request.pattern

    override val isOptional: Boolean get() = request.isOptional

    override fun depth(): Int = request.depth()

    override fun isLeaf(): Boolean = request.isLeaf()

    override fun resolve(entry: PatternEntry, resolver: Resolver): ResolutionResult {
        return when (val result = request.resolve(entry, resolver)) {
            is Resolved -> result
            is PartiallyResolved -> result.copy(remaining = this.copy(request = result.remaining))
            else -> Unresolved(this)
        }
    }

    override fun toPattern(resolver: Resolver): Pattern? {
        // If the inner request has no pattern, null is returned and no object is built.
        val innerPattern = request.toPattern(resolver) ?: return null
        return JSONObjectPattern(mapOf(ExpressionHelpers.toKey(key) to innerPattern))
    }

    override fun resolveKey(name: String): PatternMatch {
        val prefixedKey = ExpressionHelpers.prefixKey(name, key)
        return request.resolveKey(prefixedKey)
    }

    override fun getDefaultValue(resolver: Resolver): Any? {
        return request.getDefaultValue(resolver)
    }

    override fun matchesEntry(entry: PatternEntry, resolver: Resolver): Boolean {
        return request.matchesEntry(entry, resolver)
    }
}
