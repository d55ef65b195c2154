/*
 * Statically validates an asynchronous message step against the operation found for it in the
 * step's API data. The step's own action is used; if it is absent, reverse() is applied to the
 * operation's action. Receive steps must have no parameters or request body, and their correlation
 * id is matched. Send steps have their headers and payload matched. Criteria and outputs are
 * evaluated against a synthetic pattern shaped as message.header and message.body. storeOutputs
 * then records each output under steps.<stepId>.outputs.<name>, so later steps can reference it.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.action.AsyncStep
import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.action.CriteriaFactory
import io.ralraro.arazzo.internal.action.ParameterLocation
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.action.wrap
import io.ralraro.arazzo.internal.criteria.evaluation.EvaluationOptions
import io.ralraro.arazzo.internal.correlation.patterns.CorrelationPatternResolver
import io.ralraro.arazzo.internal.patterns.lookup.ExpressionResolver
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.parser.models.StepObjectAction
import io.ralraro.arazzo.internal.steps.AsyncCorrelationData
import io.ralraro.arazzo.internal.steps.CriteriaMatcher
import io.ralraro.arazzo.internal.utils.mapAll
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.utilities.mapZip

class OperationStepValidator(val step: AsyncStep) : StepValidator {
    private val operation = step.apiData.resolve(step)
    private val action = step.action ?: StepObjectAction.fromValue(operation.action).reverse()

    override val stepSource: Step get() = step

    /**
     * The return inside buildList exits the whole function, so receive steps get a bare Success
     * without the PARAMETER breadcrumb.
     */
    override fun checkParameters(ctx: ValidationContext): Result = buildList {
        if (action == StepObjectAction.Receive) return Result.Success()
        add(checkHeaders(ctx))
    }.let(Result::fromResults).breadCrumb("PARAMETER")

    override fun checkReceivedMessage(ctx: ValidationContext): Result {
        // Only receive steps that declare a correlationId are checked. If no correlation data can
        // be built, the check passes.
        val correlationId = step.correlationId ?: return Result.Success()
        if (action != StepObjectAction.Receive) {
            return Result.Success()
        }
        return when(val data = AsyncCorrelationData.create(operation, step, action)) {
            null -> Result.Success()
            else -> ctx.match(correlationId, data.toCorrelationPattern())
        }
    }

    override fun checkRequestBody(ctx: ValidationContext): Result {
        if (action == StepObjectAction.Receive) {
            return when(step.requestBody) {
                null -> Result.Success()
                else -> Result.Failure("Expected no message payload").breadCrumb("REQUEST_BODY.PAYLOAD")
            }
        }
        // A send step without a payload fails; otherwise the payload expression must match the
        // operation's payload pattern.
        val payload = step.requestBody?.payload ?: return Result.Failure("Expected message payload").breadCrumb("REQUEST_BODY.PAYLOAD")
        return ctx.match(payload, operation.payloadPattern).breadCrumb("REQUEST_BODY.PAYLOAD")
    }

    override fun checkSuccessCriteria(ctx: ValidationContext): Result = checkCriteria(step.successCriteria, ctx).breadCrumb("SUCCESS-CRITERIA")

    override fun checkOnSuccess(ctx: ValidationContext): Result = step.onSuccess
        .mapAll { checkCriteria(it.criteria, ctx).breadCrumb("ON-SUCCESS.${it.name}") }
        .let(Result::fromResults)

    override fun checkOnFailure(ctx: ValidationContext): Result = step.onFailure
        .mapAll { checkCriteria(it.criteria, ctx).breadCrumb("ON-FAILURE.${it.name}")  }
        .let(Result::fromResults)

    /**
     * Only outputs whose expression resolves against the message pattern are checked. For an
     * output expression X, a criterion matching "X == null" must appear in successCriteria or in
     * some onSuccess action; otherwise the step fails under ON-SUCCESS.
     */
    override fun checkOutputs(ctx: ValidationContext): Result {
        val pattern = operation.buildMessagePattern(step.resolver)
        return step.outputs.entries
            .filter { (_, expression) ->
                expressionMatcher.match(pattern, step.resolver, expression.strip()) != null
            }
            .mapAll {
                val output = it.value.expression
                val errorMessage = "Expected to contain a check for $output in onSuccess or SuccessCriteria as it can be missing"
                if (
                    step.onSuccess.any { CriteriaMatcher.matches(it.criteria, "$output == null") }.not()
                    && CriteriaMatcher.matches(step.successCriteria, "$output == null").not()
                    ) {
                    Result.Failure(errorMessage, breadCrumb = "ON-SUCCESS")
                } else Result.Success()
            }.let(Result::fromResults)
    }

    override fun storeOutputs(ctx: ValidationContext): ValidationContext {
        val pattern = operation.buildMessagePattern(step.resolver)
        // The same correlation data is built as in checkReceivedMessage; when it exists and the
        // resolved value matches its pattern, the correlation entry is stored instead of the raw
        // value.
        val data = AsyncCorrelationData.create(operation, step, action)
        return step.outputs
            .runCatching {
                // The context is rebuilt output by output, so each withPattern result feeds the
                // next. Any exception here is replaced by an IllegalStateException naming the
                // step.
                var validationContext = ctx
                forEach { (name, expression) ->
                    val value = expressionEvaluator.resolve(pattern, step.resolver, expression.strip())
                    validationContext = if (data != null && data.matchesPattern(value)) {
                        validationContext.withPattern("steps.${step.stepId}.outputs.$name", data.toCorrelationPattern())
                    } else {
                        validationContext.withPattern("steps.${step.stepId}.outputs.$name", value)
                    }
                }
                validationContext
            }.getOrElse {
                throw IllegalStateException("Could not store outputs from step ${step.stepId} in validation context," +
                        " please check errors")
            }
    }

    private fun checkHeaders(ctx: ValidationContext): Result {
        // This requires the operation to have headers that are, once a reference to them is
        // resolved, a JSONObjectPattern; otherwise the cast throws.
        val headersPattern = operation.headersPattern
        val pattern = (resolvedHop(headersPattern, step.resolver) as JSONObjectPattern).pattern
        val headers = paramsOfType(ParameterLocation.HEADER)

        // Key errors between the header pattern and the step's header parameters become header
        // mismatch results.
        val unexpectedParameters = step.resolver.findKeyErrorList(pattern, headers)
            .map { it.missingKeyToResult("header", ArazzoMismatchMessages) }
        // mapZip pairs each header that is both declared and supplied with its pattern, and each
        // pair is matched in the context.
        val expected = mapZip(pattern, headers).map { (_, patternValue, expression) -> ctx.match(expression, patternValue) }
        return Results(unexpectedParameters + expected).toResultIfAnyWithCauses().breadCrumb("HEADER")
    }


    private fun paramsOfType(location: ParameterLocation): Map<String, ExpressionOrValue> {
        return step.parameters.filter { it.location == location }.associate { it.name to it.value }
    }

    private fun checkCriteria(criteria: List<Criteria>, ctx: ValidationContext): Result {
        // The criteria are evaluated against an empty map, and each resulting key and value is
        // checked in a context extended with the message pattern.
        val evaluator = CriteriaFactory.create(criteria)
        val messageContext = ctx + ValidationContext(step.resolver, operation.buildMessagePattern(step.resolver))
        return evaluator
            .evaluate(emptyMap(), EvaluationOptions()).map {(key, actual) ->
                messageContext.check(key.wrap(), actual)
            }.let(::Results).toResultIfAnyWithCauses()
    }

    /**
     * Builds the pattern that $message expressions resolve against: the operation's headers under
     * message.header and its payload under message.body.
     */
    private fun OperationDTO.buildMessagePattern(resolver: Resolver): JSONObjectPattern {
        return JSONObjectPattern(
            mapOf(
                "message" to JSONObjectPattern(
                    mapOf(
                        "header" to resolvedHop(headersPattern, resolver),
                        "body" to resolvedHop(payloadPattern, resolver),
                    )
                )
            )
        )
    }

    /**
     * One resolver instance of each kind is shared by every validator.
     */
    companion object {
        private val expressionEvaluator = CorrelationPatternResolver()
        private val expressionMatcher = ExpressionResolver()
    }
}
