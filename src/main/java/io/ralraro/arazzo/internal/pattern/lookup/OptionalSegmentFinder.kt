/*
 * Finds the first segment of an output path that may be missing in a message pattern.
 */
package io.ralraro.arazzo.internal.pattern.lookup

import io.ralraro.arazzo.internal.patterns.lookup.ExpressionResolver
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

class OptionalSegmentFinder(private val expressionResolver: ExpressionResolver = ExpressionResolver()) {
    fun firstOptionalSegment(pattern: Pattern, resolver: Resolver, relativePath: String): String? =
        expressionResolver.resolve(pattern, resolver, relativePath)
}
