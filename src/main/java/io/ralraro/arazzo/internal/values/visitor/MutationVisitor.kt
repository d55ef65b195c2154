/*
 * Turns an output pattern into keyed value entries that requests can be resolved against. FLATTEN
 * gives one entry per scalar leaf, keyed by its full path under the given key ("key.a.b", "key[0]");
 * WHOLE gives one entry for the pattern itself. Each entry records whether it may be missing.
 */
package io.ralraro.arazzo.internal.values.visitor

import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.arazzo.internal.patterns.cache.MapCache
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality

/** isOptional: true when the entry may be missing. */
data class ValueEntry(val pattern: Pattern, val isOptional: Boolean)

enum class ValueStrategy { FLATTEN, WHOLE }

class MutationVisitor(
    private val cache: MapCache<Triple<Pattern, Resolver, String>, Map<String, ValueEntry>>,
    private val strategy: ValueStrategy
) {
    fun toPatterns(pattern: Pattern, resolver: Resolver, key: String): Map<String, ValueEntry> =
        cache.getOrPut(Triple(pattern, resolver, key)) {
            when (strategy) {
                ValueStrategy.WHOLE -> mapOf(key to ValueEntry(pattern, false))
                ValueStrategy.FLATTEN -> flatten(pattern, resolver, key, false, emptySet())
            }
        }

    private fun flatten(pattern: Pattern, resolver: Resolver, path: String, optional: Boolean, seen: Set<String>): Map<String, ValueEntry> {
        // A type alias already on the path stops the walk, so self-referencing types end.
        val alias = pattern.typeAlias
        if (alias != null && alias in seen) return emptyMap()
        val nextSeen = alias?.let { seen + it } ?: seen
        return when (val resolved = resolvedHop(pattern, resolver)) {
            is JSONObjectPattern -> resolved.pattern.entries.fold(emptyMap()) { acc, (name, child) ->
                acc + flatten(child, resolver, ExpressionHelpers.combinePath(path, withoutOptionality(name)), optional || name.endsWith("?"), nextSeen)
            }
            is ListPattern -> flatten(resolved.pattern, resolver, ExpressionHelpers.combinePath(path, "[0]"), true, nextSeen)
            else -> mapOf(path to ValueEntry(resolved, optional))
        }
    }
}
