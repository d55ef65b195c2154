/*
 * Resolves the step's operation once, at construction, and keeps either the scenario or the error.
 * Every check that needs it goes through withScenario, which fails under OPERATION if resolution
 * failed. Parameters are matched against the patterns the request declares for their location, and
 * the body against the resolved request body. Criteria and outputs are checked against a response
 * context built from the operation's response and merged into the incoming context. storeOutputs
 * uses that same context to record output patterns for later steps.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.action.CriteriaFactory
import io.ralraro.arazzo.internal.action.HttpStep
import io.ralraro.arazzo.internal.action.ParameterLocation
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.action.wrap
import io.ralraro.arazzo.internal.criteria.evaluation.EvaluationOptions
import io.ralraro.arazzo.internal.utils.mapAll
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.NumberValue

/**
 * Statically checks an HTTP step against its OpenAPI operation: parameters and body against the
 * request, criteria and outputs against the response shape {statusCode, response: {header, body}}.
 */
internal class HttpStepValidator(val step: HttpStep) : StepValidator {
    /**
     * runCatching keeps a resolution error as a value, so it is reported by each check instead of
     * thrown from the constructor.
     */
    private val resolved = runCatching { step.apiData.resolve(step) }
    override val stepSource: Step get() = step

    override fun checkParameters(ctx: ValidationContext): Result = withScenario { scenario ->
        val request = scenario.httpRequestPattern
        // Path segments without a key are literal parts of the path and are dropped; only named
        // segments can be parameters.
        val declared: Map<ParameterLocation, Map<String, Pattern>> = mapOf(
            ParameterLocation.PATH to request.httpPathPattern?.pathSegmentPatterns.orEmpty().filter { it.key != null }.associate { it.key!! to it.pattern },
            ParameterLocation.QUERY to request.httpQueryParamPattern.queryPatterns,
            ParameterLocation.HEADER to request.headersPattern.pattern,
        )
        // mapAll evaluates every parameter even after one throws, so all parameter problems are
        // reported together.
        step.parameters.mapAll { parameter ->
            val patterns = declared[parameter.location].orEmpty()
            // Optional keys are stored with a trailing '?', so both spellings are tried. For
            // example, query parameter limit matches a declared limit?.
            val pattern = patterns[parameter.name] ?: patterns["${parameter.name}?"]
                ?: return@mapAll Result.Failure(ArazzoMismatchMessages.unexpectedKey(parameter.location.label, parameter.name)).breadCrumb(parameter.name)
            ctx.match(parameter.value, pattern).breadCrumb(parameter.name)
        }.let(Result::fromResults).breadCrumb("PARAMETER")
    }

    /**
     * There is no received message for an HTTP step, so this check always succeeds.
     */
    override fun checkReceivedMessage(ctx: ValidationContext): Result = Result.Success()

    override fun checkRequestBody(ctx: ValidationContext): Result {
        // A step without a request body passes without touching the operation.
        val body = step.requestBody ?: return Result.Success()
        // A body given where the operation declares NoBodyPattern fails. Otherwise the payload is
        // matched against the body pattern after one resolution hop.
        return withScenario { scenario ->
            if (scenario.httpRequestPattern.body == NoBodyPattern) Result.Failure("Expected no request body")
            else ctx.match(body.payload, resolvedHop(scenario.httpRequestPattern.body, scenario.resolver))
        }.breadCrumb("REQUEST_BODY.PAYLOAD")
    }

    override fun checkSuccessCriteria(ctx: ValidationContext): Result = checkCriteria(step.successCriteria, ctx).breadCrumb("SUCCESS-CRITERIA")

    override fun checkOnSuccess(ctx: ValidationContext): Result =
        step.onSuccess.mapAll { checkCriteria(it.criteria, ctx).breadCrumb("ON-SUCCESS.${it.name}") }.let(Result::fromResults)

    override fun checkOnFailure(ctx: ValidationContext): Result =
        step.onFailure.mapAll { checkCriteria(it.criteria, ctx).breadCrumb("ON-FAILURE.${it.name}") }.let(Result::fromResults)

    override fun checkOutputs(ctx: ValidationContext): Result = withScenario { scenario ->
        val responseContext = ctx + responseContext(scenario)
        // An output passes when its expression points to some pattern in the response context; the
        // pattern's shape is not checked further.
        step.outputs.entries.mapAll { (name, expression) ->
            if (responseContext.lookup(expression.expression) == null) Result.Failure("Output expression $expression does not resolve against the response", breadCrumb = name)
            else Result.Success()
        }.let(Result::fromResults).breadCrumb("OUTPUTS")
    }

    /** Outputs that resolve are stored under steps.<stepId>.outputs.<name>; the others stay unknown. */
    override fun storeOutputs(ctx: ValidationContext): ValidationContext {
        // An operation that failed to resolve leaves the context unchanged, so this step's outputs
        // stay unknown to later steps.
        val scenario = resolved.getOrNull() ?: return ctx
        val responseContext = ctx + responseContext(scenario)
        // Lookups go through the response-merged context, but results are added to the original
        // ctx, so statusCode and response do not carry over to the next step.
        return step.outputs.entries.fold(ctx) { current, (name, expression) ->
            responseContext.lookup(expression.expression)?.let { current.withPattern("steps.${step.stepId}.outputs.$name", it) } ?: current
        }
    }

    /** Criteria paths must resolve in the response; a statusCode must be one the operation answers with. */
    private fun checkCriteria(criteria: List<Criteria>, ctx: ValidationContext): Result = withScenario { scenario ->
        val responseContext = ctx + responseContext(scenario)
        // The statuses of every scenario with this operation's method and path, which are the
        // responses the operation declares.
        val statuses = step.apiData.feature.scenarios.filter { it.method == scenario.method && it.path == scenario.path }.map { it.status }
        // Criteria are evaluated with no values, giving pairs of path and expected value that are
        // then checked statically.
        CriteriaFactory.create(criteria).evaluate(emptyMap(), EvaluationOptions()).map { (key, expected) ->
            if (key == "statusCode") {
                // A non-numeric expected status is not checked. For example, 404 against statuses
                // [200, 400] fails under statusCode.
                val status = (expected as? Number)?.toInt()
                if (status == null || status in statuses) Result.Success() else Result.Failure("The operation has no response with status $status", breadCrumb = "statusCode")
            } else responseContext.check(key.wrap(), expected)
        }.let(Result::fromResults)
    }

    /**
     * statusCode becomes an exact value, while headers and the body (resolved one hop) sit under
     * response.header and response.body, which criteria paths and output expressions resolve
     * against.
     */
    private fun responseContext(scenario: Scenario): ValidationContext {
        val response = scenario.httpResponsePattern
        return ValidationContext(scenario.resolver, JSONObjectPattern(mapOf(
            "statusCode" to ExactValuePattern(NumberValue(response.status)),
            "response" to JSONObjectPattern(mapOf("header" to JSONObjectPattern(response.headersPattern.pattern), "body" to resolvedHop(response.body, scenario.resolver))),
        )))
    }

    /** An operation that cannot be found fails the check that asks for it, under OPERATION. */
    private fun withScenario(check: (Scenario) -> Result): Result =
        resolved.fold(check) { Result.Failure(it.message ?: "Operation not found", breadCrumb = "OPERATION") }
}
