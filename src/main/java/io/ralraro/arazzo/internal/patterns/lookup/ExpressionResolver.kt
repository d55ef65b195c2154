/*
 * Walks a pattern along an expression path and finds the first segment that may be missing: an
 * optional key ("name?") or an element of a list, which may be empty.
 */
package io.ralraro.arazzo.internal.patterns.lookup

import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.arazzo.internal.convert.PathSegment
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

class ExpressionResolver {
    /** Returns the path up to and including the first optional segment, e.g. ".data.items[0]", or null. */
    fun resolve(pattern: Pattern, resolver: Resolver, expression: String): String? {
        var current: Pattern = pattern
        var path = ""
        for (segment in PathSegment.PathParser.parse(ExpressionHelpers.toKey(expression))) {
            when (val resolved = resolvedHop(current, resolver)) {
                is JSONObjectPattern -> {
                    if (segment !is PathSegment.KeySegment) return null
                    path = ExpressionHelpers.combinePath(path, segment.key)
                    resolved.pattern["${segment.key}?"]?.let { return path }
                    current = resolved.pattern[segment.key] ?: return null
                }
                is ListPattern -> {
                    val index = (segment as? PathSegment.IndexSegment)?.index ?: return null
                    return ExpressionHelpers.combinePath(path, "[$index]")
                }
                else -> return null
            }
        }
        return null
    }

    fun match(pattern: Pattern, resolver: Resolver, expression: String): String? = resolve(pattern, resolver, expression)
}
