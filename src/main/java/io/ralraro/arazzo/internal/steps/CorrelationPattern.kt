/*
 * Wraps a Pattern and tags it with a send topic, so a step's expected shape also records which
 * topic it belongs to. Every Pattern member except the single-pattern encompasses is forwarded
 * unchanged to the wrapped delegate. That encompasses first requires the other side to be a
 * CorrelationPattern with the same topic, then compares the delegates. Matching, generation and
 * parsing therefore ignore the topic entirely.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.Value

/**
 * As a data class, two instances are equal only when both the topic and the delegate are equal.
 */
internal data class CorrelationPattern(private val sendTopic: String, private val delegate: Pattern) : Pattern {
    /**
     * The type properties come from the delegate, so messages and aliases describe the wrapped
     * type rather than the wrapper.
     */
    override val pattern: Any
        get() = delegate.pattern

    override val typeAlias: String?
        get() = delegate.typeAlias

    override val typeName: String
        get() = delegate.typeName

    fun getTopic(): String {
        return sendTopic
    }

    fun getDelegatePattern(): Pattern {
        return delegate
    }

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?
    ): Pattern {
        return delegate.addTypeAliasesToConcretePattern(
            concretePattern,
            resolver,
            typeAlias
        )
    }

    override fun eliminateOptionalKey(
        value: Value,
        resolver: Resolver
    ): Value {
        return delegate.eliminateOptionalKey(value, resolver)
    }

    /**
     * Unlike the single-pattern overload, this list form does no topic check; the others are
     * compared against the delegate alone.
     */
    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> {
        return delegate.encompasses(
            others,
            thisResolver,
            otherResolver,
            lengthError,
            typeStack
        )
    }

    /**
     * Comparison gets its result in three ordered steps: type check, topic check, then delegate
     * comparison.
     */
    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        // A plain Pattern never matches here, even if it has the same shape as the delegate.
        if (otherPattern !is CorrelationPattern) {
            return Result.Failure(
                "Provided pattern is not a correlation pattern",
            )
        }
        // Example: topics "orders" and "payments" fail with the expected/got message before any
        // shape comparison runs.
        if (this.sendTopic != otherPattern.sendTopic) {
            return Result.Failure(
                "Correlation patterns do not match, expected topic ${this.sendTopic}, got ${otherPattern.sendTopic}",
            )
        }
        // The other side's delegate is passed, not the wrapper, so the delegate compares like with
        // like.
        return delegate.encompasses(
            otherPattern.delegate,
            thisResolver,
            otherResolver,
            typeStack
        )
    }

    override fun fillInTheBlanks(
        value: Value,
        resolver: Resolver,
        removeExtraKeys: Boolean
    ): ReturnValue<Value> {
        return delegate.fillInTheBlanks(value, resolver, removeExtraKeys)
    }

    /**
     * No topic check happens here; the fit is decided by the delegate alone.
     */
    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return delegate.fitsWithin(
            otherPatterns,
            thisResolver,
            otherResolver,
            typeStack
        )
    }

    override fun fixValue(value: Value, resolver: Resolver): Value {
        return delegate.fixValue(value, resolver)
    }

    override fun generate(resolver: Resolver): Value {
        return delegate.generate(resolver)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        return delegate.generateWithAll(resolver)
    }

    override fun getTemplateTypes(
        key: String,
        value: Value,
        resolver: Resolver
    ): ReturnValue<Map<String, Pattern>> {
        return delegate.getTemplateTypes(key, value, resolver)
    }

    override fun listOf(
        valueList: List<Value>,
        resolver: Resolver
    ): Value {
        return delegate.listOf(valueList, resolver)
    }

    /**
     * Only the value's shape is checked; the topic plays no part in matching.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        return delegate.matches(sampleData, resolver)
    }

    override fun matches(
        sampleData: List<Value>,
        resolver: Resolver
    ): ConsumeResult<Value, Value> {
        return delegate.matches(sampleData, resolver)
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        return delegate.negativeBasedOn(row, resolver, config)
    }

    /**
     * The derived patterns come from the delegate and are not rewrapped, so they carry no topic.
     */
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return delegate.newBasedOn(resolver)
    }

    /**
     * This also returns the delegate's results unwrapped, so the topic is not kept.
     */
    override fun newBasedOn(
        row: Row,
        resolver: Resolver
    ): Sequence<ReturnValue<Pattern>> {
        return delegate.newBasedOn(row, resolver)
    }

    override fun parse(value: String, resolver: Resolver): Value {
        return delegate.parse(value, resolver)
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return delegate.parseToType(valueString, resolver)
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return delegate.patternSet(resolver)
    }

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?
    ): ReturnValue<Value> {
        return delegate.resolveSubstitutions(substitution, value, resolver, key)
    }

    /**
     * The nullable form is built from the delegate, so it carries no topic.
     */
    override fun toNullable(defaultValue: String?): Pattern {
        return delegate.toNullable(defaultValue)
    }
}
