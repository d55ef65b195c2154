/*
 * Builds one HTTP example step by step around a ScenarioStub, with each with-method returning a
 * new copy that changes one part: the request, the response or the stub's data object. Path
 * parameters are not put on the request directly but collected in the data object under
 * BreadCrumb.PARAM_PATH. withDefaults then fills in the status and method, generates the path from
 * the scenario's path pattern using those collected values, clears the data and adds Content-Type
 * headers. Path parameters therefore have to be set before withDefaults runs, or they never reach
 * the generated path.
 */
package io.ralraro.arazzo.internal.context

import io.ralraro.arazzo.internal.action.HttpStep
import io.ralraro.arazzo.internal.action.ParameterLocation
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.evaluation.ValueUpdater
import io.ralraro.core.BreadCrumb
import io.ralraro.core.Dictionary
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub

internal data class HttpPartialExampleData(
    override val step: HttpStep,
    private val scenario: Scenario,
    private val scenarioStub: ScenarioStub = ScenarioStub(),
    override val contextName: String,
) : PartialExample<Step> {
    companion object {
        /**
         * Held in the companion, so one updater is shared by every instance; it is used only when
         * a path parameter is written.
         */
        private val valueSetter = ValueUpdater()
    }

    /**
     * Both bodies are read from the stub when the instance is built; since each with-method builds
     * a new instance through copy, they always match that copy's stub.
     */
    override val requestBody: Value = scenarioStub.request.body
    override val responseBody: Value = scenarioStub.response.body
    override fun withRequestBody(value: Value): HttpPartialExampleData =
        copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateBody(value)))

    override fun withRequestParameter(name: String, value: Value, location: ParameterLocation): HttpPartialExampleData {
        return when (location) {
            ParameterLocation.PATH -> {
                // Writes the value into the data object nested under BreadCrumb.PARAM_PATH
                // followed by the parameter name, leaving the request itself unchanged until
                // withGeneratedPath reads it.
                val valueUpdated = valueSetter.updateByPath(scenarioStub.data, BreadCrumb.PARAM_PATH.plus(name), value)
                // The cast guards the copy below, which needs a JSONObjectValue; any other result
                // type throws instead of being stored.
                val objectData = valueUpdated as? JSONObjectValue
                    ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
                copy(scenarioStub = scenarioStub.copy(data = objectData))
            }
            // Header and query parameters are stored as plain strings through toStringLiteral, so
            // structured values are flattened.
            ParameterLocation.HEADER -> copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateHeader(name, value.toStringLiteral())))
            ParameterLocation.QUERY -> copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateQueryParam(name, value.toStringLiteral())))
            else -> throw IllegalArgumentException("Cannot update request parameter $location")
        }
    }

    override fun withResponseBody(value: Value): HttpPartialExampleData =
        copy(scenarioStub = scenarioStub.copy(response = scenarioStub.response.updateBody(value)))

    override fun withResponseParameter(name: String, value: Value, location: ParameterLocation): HttpPartialExampleData {
        return when (location) {
            // Only response headers can be set; every other location throws.
            ParameterLocation.HEADER -> copy(scenarioStub = scenarioStub.copy(response = scenarioStub.response.withHeader(name, value.toStringLiteral())))
            else -> throw IllegalArgumentException("Cannot update response parameter $location")
        }
    }

    /**
     * Applied in a fixed order: status, method, generated path, then the request and response
     * Content-Type headers, and each header is skipped when the scenario gives no content type.
     */
    override fun withDefaults(): HttpPartialExampleData {
        return this
            .withStatus(scenario.status)
            .withMethod(scenario.method)
            .withGeneratedPath()
            .let { data -> scenario.requestContentType?.let { data.withRequestParameter("Content-Type", StringValue(it), ParameterLocation.HEADER) } ?: data }
            .let { data -> scenario.contentTypeOf()?.let { data.withResponseParameter("Content-Type", StringValue(it), ParameterLocation.HEADER) } ?: data }
    }

    override fun toValue(): Value {
        // The built stub is wrapped as the partial of an otherwise empty ScenarioStub before it is
        // turned into JSON.
        return ScenarioStub(partial = scenarioStub).toJSON()
    }

    // Helper methods
    private fun withGeneratedPath(): HttpPartialExampleData {
        // Without a path pattern the example is returned unchanged and the collected path values
        // stay in the data object.
        val pathPattern = scenario.httpRequestPattern.httpPathPattern ?: return this
        // The collected path values act as the dictionary, so the generated path uses them where
        // they are given.
        val resolver = scenario.resolver.copy(dictionary = Dictionary.from(scenarioStub.data.jsonObject))
        val updatedPath = pathPattern.generate(resolver)
        // Once the path is generated the data object is reset to empty, so the path values now
        // live only in the request path.
        return copy(
            scenarioStub = scenarioStub.copy(
                request = scenarioStub.request.copy(path = updatedPath),
                data = JSONObjectValue(emptyMap()),
            )
        )
    }

    private fun withStatus(status: Int): HttpPartialExampleData =
        copy(scenarioStub = scenarioStub.copy(response = scenarioStub.response.copy(status = status)))

    private fun withMethod(method: String): HttpPartialExampleData =
        copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.copy(method = method)))

    private fun Scenario.contentTypeOf(): String? {
        return httpResponsePattern.headersPattern.contentType
    }

    private fun HttpResponse.withHeader(name: String, value: String) : HttpResponse {
        // Map plus a pair replaces any earlier header with the same name instead of adding a
        // second one.
        return copy(headers = headers + (name to value))
    }
}
