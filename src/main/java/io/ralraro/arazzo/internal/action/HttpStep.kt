/*
 * Runs one Arazzo workflow step as an HTTP call. `execute` opens an `HttpClient` for the API
 * source's base URL and hands it to `executeWith`. That method builds the request from the
 * operation's scenario pattern, using a dictionary made from the step's parameters and a body
 * whose expressions are resolved against the `DataContext`. It then sends the request and turns
 * the request and response into new data contexts for `run`. A failure while building or sending
 * is turned into a `Result.Failure` outcome rather than thrown. The `with*` methods return
 * modified copies and never change the step itself.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.convert.toJsonValue
import io.ralraro.arazzo.internal.evaluation.ValueTransformer
import io.ralraro.arazzo.internal.evaluation.ValueUpdater
import io.ralraro.arazzo.internal.execution.DataContext
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.JoinOption
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.core.Dictionary
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.test.HttpClient
import io.ralraro.test.TestExecutor

internal data class HttpStep(
    override val description: String? = null,
    override val stepId: String,
    override val operationId: String? = null,
    override val operationPath: String? = null,
    override val workflowId: String? = null,
    override val requestBody: RequestBodyObject? = null,
    override val parameters: List<Parameter> = emptyList(),
    override val successCriteria: List<Criteria> = emptyList(),
    override val onSuccess: List<SuccessAction> = emptyList(),
    override val onFailure: List<FailureAction> = emptyList(),
    override val outputs: Map<String, ArazzoExpression> = emptyMap(),
    override val apiData: ApiData,
    override val timeout: Long? = null,
    override val fork: Boolean? = null,
    override val joinOption: JoinOption? = null,
) : Step {

    /**
     * `distinctBy` keeps the first entry for each name, so this step's own entries win over
     * incoming ones. If both lists hold a parameter named `id`, the step's existing `id` is kept.
     */
    override fun withActions(parameters: List<Parameter>, onSuccess: List<SuccessAction>, onFailure: List<FailureAction>): Step {
        return copy(
            parameters = (this.parameters + parameters).distinctBy { it.name },
            onSuccess = (this.onSuccess + onSuccess).distinctBy { it.name },
            onFailure = (this.onFailure + onFailure).distinctBy { it.name },
        )
    }

    /**
     * The copy is built from the passed action, not the stored one, with `retryLimit` lowered by
     * one. A `retryLimit` of 3 becomes 2. Anything that is not a `FailureAction`, or a name this
     * step does not hold, throws `ContractException`.
     */
    override fun withAction(action: StepAction): HttpStep {
        if (action !is FailureAction) {
            throw ContractException("Action is not a failure action", stepId)
        }
        if (onFailure.none { it.name == action.name }) {
            throw ContractException("Failure Action not found", stepId)
        }
        // The failure action moves to the end of the list with one retry fewer
        return copy(
            onFailure = onFailure.filter { it.name != action.name } + action.copy(retryLimit = action.retryLimit - 1),
        )
    }

    /**
     * Built once per instance on first access. `buildRequest` calls `toScenario` again on its own
     * and does not use this value.
     */
    override val resolver: Resolver by lazy { resolverOf(this) }

    override fun execute(context: ExecutionContext, data: DataContext): StepOutcome {
        val baseUrl = apiData.source.standardUrl()
        // A null timeout falls back to 6000. `use` closes the client once `executeWith` returns or
        // throws.
        val client = HttpClient(baseUrl, timeout ?: 6000L)
        return client.use { executeWith(context, data, client) }
    }

    /**
     * Takes a `TestExecutor` as a parameter, so the sending side can be supplied from outside.
     */
    fun executeWith(context: ExecutionContext, data: DataContext, testExecutor: TestExecutor): StepOutcome {
        val request = runCatching { buildRequest(data) }.getOrElse {
            consoleLog(exceptionCauseMessage(it))
            // The request was never built, so no request log or start time is passed.
            return buildOutcome(context, Result.Failure(exceptionCauseMessage(it)), data)
        }

        val startedAt = System.currentTimeMillis()
        val response = runCatching { testExecutor.execute(request) }.getOrElse {
            consoleLog(exceptionCauseMessage(it))
            // The request was built, so its log and start time are passed, but there is no end
            // time.
            return buildOutcome(context, Result.Failure(exceptionCauseMessage(it)), data, request.toLogString(), startedAt)
        }
        val endedAt = System.currentTimeMillis()

        // The merged request and response context is the step's own view. The outputs resolved
        // from the response alone form the second context.
        val thisRequest = DataContext(request.toRequestValue())
        val (thisResponse, otherResponse) = response.toResponseContexts()
        return run(context, data, thisRequest.merge(thisResponse), otherResponse, request.toLogString(), startedAt, response.toLogString(), endedAt)
    }

    private fun buildRequest(data: DataContext): HttpRequest {
        val scenario = apiData.resolve(this)
        val scenarioData = createDictionary(data)
        // Swapping in the dictionary lets the generated request take the parameter values instead
        // of generated ones.
        val resolver = scenario.resolver.copy(dictionary = scenarioData)

        // With no request body the step sends `NoBodyValue`. Otherwise expressions in the payload
        // are resolved against `data` and replace the generated body.
        val requestPayload = requestBody?.resolvePayload() ?: NoBodyValue
        val resolvedBody = pathReplacer.transform(requestPayload, data::resolve)
        return scenario.httpRequestPattern.generate(resolver).updateBody(resolvedBody)
    }

    override fun createDictionary(data: DataContext): Dictionary {
        var result = JSONObjectValue()
        parameters.forEach { parameter ->
            val value = parameter.value.toValue()
            val transformedValue = pathReplacer.transform(value, data::resolve)
            // Each parameter is written under the path "<location prefix>.<name>" into the object
            // built so far, so parameters at different locations land in separate branches.
            val updated = jsonMerger.updateByPath(result, "${parameter.location.prefix()}.${parameter.name}", transformedValue)
            // The updater's result must still be a JSON object to carry on merging. Anything else
            // stops with an error.
            result = updated as? JSONObjectValue
                ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        }
        return Dictionary.from(result.jsonObject)
    }

    private fun HttpResponse.toResponseContexts(): Pair<DataContext, DataContext> {
        val thisResponse = DataContext(toResponseValue())
        return Pair(thisResponse, evaluateOutputs(thisResponse))
    }

    /**
     * Gives `{statusCode, response: {header, body}}`, the shape that response expressions are
     * resolved against.
     */
    fun HttpResponse.toResponseValue() = JSONObjectValue(
        mapOf(
            "statusCode" to NumberValue(status),
            "response" to JSONObjectValue(
                mapOf(
                    "header" to headers.toJsonValue(),
                    "body" to body,
                ),
            ),
        ),
    )

    /**
     * Gives `{request: {path, query, header, body}}`, which is then merged with the response
     * shape.
     */
    fun HttpRequest.toRequestValue() = JSONObjectValue(
        mapOf(
            "request" to JSONObjectValue(
                mapOf(
                    "path" to path.toJsonValue(),
                    "query" to queryParams.asValueMap().toJsonValue(),
                    "header" to headers.toJsonValue(),
                    "body" to body,
                ),
            ),
        ),
    )

    companion object {
        // One transformer and one updater are shared by every `HttpStep` instance.
        private val pathReplacer = ValueTransformer()
        private val jsonMerger = ValueUpdater()
        private fun resolverOf(step: HttpStep): Resolver = step.apiData.resolve(step).resolver
    }
}
