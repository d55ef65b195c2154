/*
 * Holds a resolver and a flat map from dotted paths to patterns, and answers an expression by
 * finding its longest stored prefix and then walking the rest through object and list patterns.
 * match builds a sample value by replacing embedded expressions with values generated from their
 * patterns, then matches that value. check verifies a criteria path and its expected value.
 * Contexts combine with plus.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.action.PlaceholderUtils
import io.ralraro.arazzo.internal.assertion.model.Presence
import io.ralraro.arazzo.internal.evaluation.ValueTransformer
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.parser.models.plainToValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.StringValue

/**
 * What a static walk of the spec knows so far: patterns stored by path (inputs,
 * steps.<id>.outputs.<name>, message, response ...) that expressions are resolved against.
 */
data class ValidationContext(val resolver: Resolver, private val patterns: Map<String, Pattern> = emptyMap()) {
    constructor(resolver: Resolver, pattern: JSONObjectPattern) : this(resolver, pattern.pattern)

    /**
     * On a key clash the right-hand context wins, both for stored paths and for the resolver's
     * named patterns.
     */
    operator fun plus(other: ValidationContext): ValidationContext =
        ValidationContext(Resolver(newPatterns = resolver.newPatterns + other.resolver.newPatterns), patterns + other.patterns)

    /**
     * Paths are normalized when stored so they compare equal to lookups, which are normalized the
     * same way.
     */
    fun withPattern(path: String, pattern: Pattern): ValidationContext = copy(patterns = patterns + (PlaceholderUtils.normalize(path) to pattern))

    /** The pattern an expression such as $steps.s1.outputs.id or $message.body#/id points to, or null. */
    fun lookup(expression: String): Pattern? {
        val segments = segments(PlaceholderUtils.normalize(expression))
        // Tries the longest prefix first. For steps.s1.outputs.id, a stored steps.s1.outputs.id is
        // returned directly; if only steps.s1.outputs is stored, the lookup walks into its field
        // id.
        val (prefixLength, root) = (segments.size downTo 1).firstNotNullOfOrNull { n ->
            patterns[segments.take(n).joinToString(".")]?.let { n to it }
        } ?: return null
        // Any segment with no matching child makes the whole lookup null.
        return segments.drop(prefixLength).fold(root as Pattern?) { current, segment -> current?.let { child(it, segment) } }
    }

    /** A value, or an expression whose pattern yields values, must match the expected pattern. */
    fun match(value: ExpressionOrValue, expected: Pattern): Result = match(value.value, expected)

    fun match(value: ArazzoValue?, expected: Pattern): Result {
        val unresolved = mutableListOf<String>()
        // A null value is transformed as an empty StringValue. Each embedded expression becomes a
        // value generated from its resolved pattern, and expressions that cannot be resolved are
        // recorded with a '$' prefix.
        val actual = transformer.transform(value?.toValue() ?: StringValue("")) { name ->
            lookup(name)?.let { resolvedHop(it, resolver).generate(resolver) } ?: StringValue("").also { unresolved.add("$$name") }
        }
        // Each unresolved expression gives its own failure, and the expected pattern is never
        // consulted.
        if (unresolved.isNotEmpty()) return Result.fromResults(unresolved.map { Result.Failure("Expression $it could not be resolved") })
        return expected.matches(actual, resolver)
    }

    /** A criteria constraint: the path must resolve, and an expected value must fit its pattern. */
    fun check(expression: String, expected: Any?): Result {
        val pattern = lookup(expression) ?: return Result.Failure("Expression $expression could not be resolved")
        // A null expected value or a Presence constraint only needs the path to exist.
        if (expected == null || expected is Presence) return Result.Success()
        return resolvedHop(pattern, resolver).matches(plainToValue(expected), resolver).breadCrumb(expression)
    }

    /**
     * A numeric segment on a list yields the element pattern whatever the index; an object field
     * is also found under its optional key with a trailing '?'.
     */
    private fun child(pattern: Pattern, segment: String): Pattern? = when (val resolved = resolvedHop(pattern, resolver)) {
        is JSONObjectPattern -> resolved.pattern[segment] ?: resolved.pattern["$segment?"]
        is ListPattern -> if (segment.toIntOrNull() != null) resolved.pattern else null
        else -> null
    }

    companion object {
        private val transformer = ValueTransformer()
        /**
         * Splits on dots and brackets, so a.b[0] gives a, b, 0.
         */
        private fun segments(path: String): List<String> = Regex("""[^.\[\]]+""").findAll(path).map { it.value }.toList()
    }
}
