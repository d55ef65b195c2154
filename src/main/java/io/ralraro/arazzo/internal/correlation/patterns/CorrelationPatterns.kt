/*
 * Reads and rewrites the pattern found at an expression or JSON pointer path inside a pattern.
 * Keys may be optional ("name?"); an index or [*] step goes into a list's element pattern.
 */
package io.ralraro.arazzo.internal.correlation.patterns

import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.arazzo.internal.convert.PathSegment
import io.ralraro.arazzo.internal.patterns.cache.MapCache
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

internal fun pathSegments(expression: String): List<PathSegment> {
    val path = if ("#" in expression) expression.substringAfter("#") else expression
    return PathSegment.PathParser.parse(ExpressionHelpers.toKey(path))
}

internal fun JSONObjectPattern.keyOf(name: String): String? =
    listOf(name, "$name?").firstOrNull { it in pattern }

class CorrelationPatternResolver(private val cache: MapCache<Triple<Pattern, Resolver, String>, Pattern> = MapCache()) {
    /** The pattern at the expression's path; throws when the path leaves the pattern. */
    fun resolve(pattern: Pattern, resolver: Resolver, expression: String): Pattern =
        cache.getOrPut(Triple(pattern, resolver, expression)) {
            pathSegments(expression).fold(pattern) { current, segment ->
                when (val resolved = resolvedHop(current, resolver)) {
                    is JSONObjectPattern -> (segment as? PathSegment.KeySegment)?.let { resolved.keyOf(it.key) }?.let { resolved.pattern.getValue(it) }
                    is ListPattern -> resolved.pattern
                    else -> null
                } ?: throw IllegalArgumentException("Cannot resolve $expression at $segment")
            }
        }

    fun select(pattern: Pattern, resolver: Resolver, expression: String): Pattern = resolve(pattern, resolver, expression)
}

class CorrelationPatternBuilder {
    /** Places pattern at the pointer's path inside base, creating objects along the way. */
    fun extend(base: Pattern, pointer: String, pattern: Pattern, resolver: Resolver): Pattern =
        put(base, pathSegments(pointer), resolver) { pattern }

    /**
     * Replaces the child at childKey with candidate when the candidate's value fits the child, and
     * gives null when the child is missing or does not fit.
     */
    fun match(pattern: Pattern, childKey: String, candidate: Pattern, resolver: Resolver): Pattern? = runCatching {
        put(pattern, pathSegments(childKey), resolver) { child ->
            if (child == null || !child.matches(candidate.generate(resolver), resolver).isSuccess()) throw IllegalArgumentException(childKey)
            candidate
        }
    }.getOrNull()

    private fun put(base: Pattern, segments: List<PathSegment>, resolver: Resolver, leaf: (Pattern?) -> Pattern): Pattern {
        val segment = segments.firstOrNull() ?: return leaf(base)
        return when (val resolved = resolvedHop(base, resolver)) {
            is ListPattern -> resolved.copy(pattern = put(resolved.pattern, segments.drop(1), resolver, leaf))
            is JSONObjectPattern -> {
                val name = (segment as? PathSegment.KeySegment)?.key ?: throw IllegalArgumentException("Expected a key at $segment")
                val key = resolved.keyOf(name) ?: name
                val child = resolved.pattern[key]
                val updated = if (segments.size == 1) leaf(child) else put(child ?: JSONObjectPattern(), segments.drop(1), resolver, leaf)
                resolved.copy(pattern = resolved.pattern + (key to updated))
            }
            else -> if (segments.size == 1 && segment is PathSegment.KeySegment) JSONObjectPattern(mapOf(segment.key to leaf(null)))
                    else throw IllegalArgumentException("Cannot extend ${resolved.typeName} at $segment")
        }
    }
}
