/*
 * Describes where a correlation value sits in an async operation's message: the topic to send on,
 * the headers or payload pattern, and a JSON pointer into it. create builds it from an operation.
 * The other methods resolve the pointer against that pattern to compare it, to turn it into a
 * correlation pattern, or to name the step output that carries it.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.arazzo.internal.action.AsyncStep
import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.arazzo.internal.correlation.patterns.CorrelationPatternBuilder
import io.ralraro.arazzo.internal.correlation.patterns.CorrelationPatternResolver
import io.ralraro.arazzo.internal.parser.models.StepObjectAction
import io.ralraro.async.core.api.CorrelationLocation
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

data class AsyncCorrelationData(
    val sendTopic: String,
    val parent: Pattern,
    val pointer: String,
    val loc: CorrelationLocation,
    val resolver: Resolver
) {
    companion object {
        private val patternResolver = CorrelationPatternResolver()
        private val patternBuilder = CorrelationPatternBuilder()

        /**
         * Returns null when the operation lacks a correlation pointer or location, or, for any
         * action other than Send, when the opposite operation has no topic. Non-Send actions take
         * their topic from that opposite operation.
         */
        fun create(operation: OperationDTO, step: AsyncStep, action: StepObjectAction): AsyncCorrelationData? {
            val pointer = operation.correlationJsonPointer ?: return null
            val location = operation.correlationLocation ?: return null
            val topic = if (action != StepObjectAction.Send) {
                operation.oppositeDTO?.topic ?: return null
            } else operation.topic
            val pattern = when (location) {
                CorrelationLocation.HEADER -> operation.headersPattern
                CorrelationLocation.PAYLOAD -> operation.payloadPattern
            }
            return AsyncCorrelationData(topic, pattern, pointer, location, step.resolver)
        }
    }

    val locationPath: String
        get() = when (loc) {
            CorrelationLocation.HEADER -> "message.header"
            CorrelationLocation.PAYLOAD -> "message.body"
        }

    /**
     * The name taken from the pointer is appended only when the pointer resolves to a scalar; for
     * step pay the base is $steps.pay.outputs.
     */
    fun buildOutputExpression(stepId: String): String {
        val base = "\$steps.$stepId.outputs"
        return ExpressionHelpers.combine(base, scalarName().orEmpty())
    }

    /**
     * Equality is checked on the pattern resolved at the pointer, not on the whole parent pattern.
     */
    fun matchesPattern(other: Pattern): Boolean {
        return resolvePattern(resolver) == other
    }

    /**
     * A scalar at the pointer is used as is. Anything else goes, with the pointer, to the pattern
     * builder, starting from an empty JSON object pattern.
     */
    internal fun toCorrelationPattern(): CorrelationPattern {
        val resolved = resolvePattern(resolver)
        return if (resolved is ScalarType) {
            CorrelationPattern(sendTopic, resolved)
        } else {
            CorrelationPattern(sendTopic, extendPattern(resolved, resolver))
        }
    }

    private fun extendPattern(
        pattern: Pattern,
        r: Resolver,
    ): Pattern {
        return patternBuilder.extend(emptyJsonPattern(), pointer, pattern, r)
    }

    private fun resolvePattern(r: Resolver): Pattern {
        return patternResolver.resolve(parent, r, pointer)
    }

    /**
     * Resolves the pointer again on each call, and yields null for any non-scalar target.
     */
    private fun scalarName(): String? {
        val name = ExpressionHelpers.pointerName(pointer)
        return name.takeIf { resolvePattern(resolver) is ScalarType }
    }

    private fun emptyJsonPattern(): Pattern = JSONObjectPattern()
}
