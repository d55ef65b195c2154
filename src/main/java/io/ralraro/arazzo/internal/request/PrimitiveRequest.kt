/*
 * Models a single leaf: depth is always 1, and resolve never returns a partial result. resolve
 * succeeds only when three checks pass: the entry's pattern is a ScalarType or a CorrelationPattern,
 * the shared matchesEntry check holds, and the keys match after normalization, ignoring case; a
 * correlation request is matched by its topic (in matchesEntry) instead of its key. Otherwise it
 * returns itself unresolved.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.arazzo.internal.request.ResolutionResult.Resolved
import io.ralraro.arazzo.internal.request.ResolutionResult.Unresolved
import io.ralraro.arazzo.internal.steps.CorrelationPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.withoutOptionality

data class PrimitiveRequest(val key: String, override val pattern: Pattern, override val isOptional: Boolean) : Request {
    /**
     * Optionality is stripped from the declared key before it is normalized, so it can be compared
     * with plain incoming keys.
     */
    private val normalizedKey: String = ExpressionHelpers.toKey(withoutOptionality(key))

    override fun depth(): Int = 1

    override fun isLeaf(): Boolean = true

    override fun resolve(entry: PatternEntry, resolver: Resolver): ResolutionResult {
        if (entry.pattern !is ScalarType && entry.pattern !is CorrelationPattern) return Unresolved(this)
        if (!this.matchesEntry(entry, resolver)) return Unresolved(this)
        if (pattern !is CorrelationPattern && !this.keyMatches(entry)) return Unresolved(this)
        return Resolved.create(this, entry)
    }

    override fun toPattern(resolver: Resolver): Pattern {
        return pattern
    }

    override fun resolveKey(name: String): PatternMatch {
        // The given name is used as is, with no entries attached.
        return PatternMatch.of(name, pattern, isOptional, emptyList())
    }

    private fun keyMatches(entry: PatternEntry): Boolean {
        // Only the incoming key goes through toKey here, since the declared key was normalized
        // once at construction; its last name is compared, e.g. "petId" of "$steps.s1.outputs.petId".
        val incomingKey = ExpressionHelpers.toKey(entry.key).substringAfterLast('.')
        return normalizedKey.equals(incomingKey, ignoreCase = true)
    }
}
