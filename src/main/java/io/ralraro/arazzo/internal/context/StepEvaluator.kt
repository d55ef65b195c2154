/*
 * Decides which outcomes of a step apply and which assertion they must satisfy, and narrows
 * patterns to fit those assertions. createEvaluator picks the evaluator by step type.
 * evaluateCriteria checks three sources in turn: an outcome recorded for the step itself, then one
 * recorded for one of its success or failure actions, and finally the step's own success criteria
 * with the passed list. Every route goes through combineCriteria, which drops statusCode
 * conditions, joins the others with AND and can negate the result.
 */
package io.ralraro.arazzo.internal.context

import io.ralraro.arazzo.internal.action.AsyncStep
import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.action.ExecutionContext
import io.ralraro.arazzo.internal.action.HttpStep
import io.ralraro.arazzo.internal.action.Outcomes
import io.ralraro.arazzo.internal.action.Parameter
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.action.SuccessAction
import io.ralraro.arazzo.internal.assertion.Assertion
import io.ralraro.arazzo.internal.assertion.conversion.CriterionConverter
import io.ralraro.arazzo.internal.expression.ExpressionParser
import io.ralraro.arazzo.internal.assertion.model.CompositeAssertion
import io.ralraro.arazzo.internal.assertion.model.CriterionContext
import io.ralraro.arazzo.internal.assertion.model.Presence
import io.ralraro.arazzo.internal.assertion.path.PropertyPath
import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.arazzo.internal.evaluation.HashStore
import io.ralraro.arazzo.internal.evaluation.ValueTransformer
import io.ralraro.arazzo.internal.evaluation.ValueUpdater
import io.ralraro.arazzo.internal.execution.OutcomeKind
import io.ralraro.arazzo.internal.correlation.patterns.CorrelationPatternBuilder
import io.ralraro.arazzo.internal.correlation.patterns.CorrelationPatternResolver
import io.ralraro.arazzo.internal.patterns.cache.MapCache
import io.ralraro.arazzo.internal.matching.PresenceMatcher
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern

internal interface StepEvaluator<out T : Step> {
    val context: ExecutionContext
    val step: T

    companion object {
        /**
         * These matchers live in the companion and are shared by every evaluator; patternResolver and
         * valueSetter are internal so code outside this interface can use them too.
         */
        private val exactMatcher = CorrelationPatternBuilder()
        private val presenceMatcher = PresenceMatcher()
        internal val patternResolver = CorrelationPatternResolver(MapCache())
        internal val valueSetter = ValueUpdater(HashStore())

        /**
         * The when has no else branch, so every Step subtype must be listed here.
         */
        fun createEvaluator(context: ExecutionContext, step: Step): StepEvaluator<*> = when(step) {
            is HttpStep -> PartialExampleGenerator(context, step)
            is AsyncStep -> AsyncEvaluator(context, step)
        }
    }

    fun evaluateParameters(
        context: ExtendedContext,
        examples: List<PartialExample<*>>,
    ): Pair<ExtendedContext, List<PartialExample<*>>>

    /**
     * This never returns null, because the fallback always builds a pair; only its assertion can
     * be null, when every success criterion tests statusCode.
     */
    fun <T> evaluateCriteria(context: ExtendedContext, outcomes: Outcomes<T>): Pair<List<T>, Assertion?>? {
        val outcome = evaluateStepOutcome(context, outcomes)
        if (outcome != null) return outcome

        val fromActions = evaluateCriteriaList(context, outcomes)
        if (fromActions != null) return fromActions

        val assertion = combineCriteria(step.successCriteria)
        return Pair(outcomes.passed, assertion)
    }

    /**
     * Only each parameter's value is transformed and rewrapped; copy keeps the rest of the
     * parameter as it was.
     */
    fun resolveParameters(transformer: ValueTransformer): List<Parameter> {
        return step.parameters.map { param ->
            val updatedValue = transformer.transform(param.value.toValue())
            param.copy(value = ExpressionOrValue(ArazzoValue.from(updatedValue)))
        }
    }

    fun matchPattern(
        pattern: Pattern,
        assertion: Assertion,
        resolver: Resolver
    ): Pattern? {
        // Evaluating with an empty map and a fresh context gives key-to-expected-value entries,
        // and the fold applies them to the pattern one after another. When a matcher returns null,
        // every later entry is skipped and the method returns null.
        return assertion.evaluate(emptyMap(), CriterionContext()).entries.fold(pattern as Pattern?) { pattern, (key, value) ->
            pattern?.let {
                when (value) {
                    is Presence -> if (value == Presence.NOT_NULL) it else {
                        presenceMatcher.match(pattern = it, childKey = key, resolver = resolver)
                    }
                    else -> exactMatcher.match(pattern = it, childKey = key, candidate = ExactValuePattern(ExpressionHelpers.toValue(value)), resolver = resolver)
                }
            }
        }
    }

    private fun <T> evaluateStepOutcome(
        context: ExtendedContext,
        outcomes: Outcomes<T>
    ): Pair<List<T>, Assertion?>? {
        // A missing or SKIP outcome returns null, so evaluateCriteria moves on to the action-based
        // check.
        val globalOutcome = context.findMatchingStep(this.context, step) ?: return null
        if (globalOutcome.kind == OutcomeKind.SKIP) return null

        // A FAIL outcome negates the success criteria; if only statusCode criteria exist,
        // combineCriteria returns null and this route is abandoned.
        val assertion = combineCriteria(
            step.successCriteria,
            invert = globalOutcome.kind == OutcomeKind.FAIL
        ) ?: return null

        // PASS selects the passed list; a FAIL, the only other kind left here, selects the failed
        // list.
        val results = if (globalOutcome.kind == OutcomeKind.PASS) outcomes.passed else outcomes.failed
        return Pair(results, assertion)
    }

    private fun <T> evaluateCriteriaList(
        context: ExtendedContext,
        outcomes: Outcomes<T>
    ): Pair<List<T>, Assertion?>? {
        // Success actions are checked before failure actions, and the first one with a non-SKIP
        // outcome and usable criteria wins.
        for (action in (step.onSuccess + step.onFailure)) {
            val innerOutcome = context.findMatchingStep(this.context, step, action) ?: continue
            if (innerOutcome.kind == OutcomeKind.SKIP) continue

            val expectedSuccess = action is SuccessAction
            val actualSuccess = innerOutcome.kind == OutcomeKind.PASS

            val results = if (expectedSuccess) outcomes.passed else outcomes.failed
            // For example, a failure action whose recorded outcome is PASS gives expectedSuccess
            // false and actualSuccess true, so its criteria are negated and the failed list is
            // returned.
            val shouldInvert = actualSuccess != expectedSuccess

            // An action whose criteria are all statusCode checks yields null and the loop tries
            // the next action.
            return combineCriteria(action.criteria, shouldInvert)?.let { Pair(results, it) } ?: continue
        }

        return null
    }


    private fun combineCriteria(criteria: List<Criteria>, invert: Boolean = false): Assertion? {
        val assertions = criteria.fold(emptyList<Assertion>()) { current, criterion ->
            if (ExpressionParser.parse(criterion.condition).matches(PropertyPath("statusCode"))) {
                current
            } else {
                current + CriterionConverter.toAssertion(criterion)
            }
        }.ifEmpty {
            return null
        }

        // One assertion is used as it is, while two or more become a single AND composite.
        val combined = if (assertions.size == 1) assertions.first() else CompositeAssertion(assertions, CompositeAssertion.Operator.AND)
        // Negation applies to the whole conjunction, not to each criterion separately.
        return if (invert) combined.negate() else combined
    }
}
