/*
 * Generates an example value for a pattern with the given resolver.
 */
package io.ralraro.arazzo.internal.context

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

internal object ExampleValues {
    fun generate(pattern: Pattern, resolver: Resolver): Value = resolver.generate(pattern)
}
