/*
 * Builds a partial HTTP example for one step. It first fills the request body and parameters from
 * the context, then tries each prepared scenario in turn until one yields the step's outputs. Each
 * output gets a generated value, which is written into the response part of the example and into
 * the context under the step's outputs, so later lookups by path can read it. If scenario
 * resolution gives nothing or building the request throws, the context and examples are returned
 * as given.
 */
package io.ralraro.arazzo.internal.context

import io.ralraro.arazzo.internal.action.CriteriaUtils
import io.ralraro.arazzo.internal.action.ExecutionContext
import io.ralraro.arazzo.internal.action.HttpStep
import io.ralraro.arazzo.internal.action.Outcomes
import io.ralraro.arazzo.internal.action.ParameterLocation
import io.ralraro.arazzo.internal.action.PlaceholderUtils
import io.ralraro.arazzo.internal.criteria.CriteriaSchema
import io.ralraro.arazzo.internal.evaluation.ValueTransformer
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value

internal class PartialExampleGenerator(
    override val context: ExecutionContext, override val step: HttpStep
) : StepEvaluator<HttpStep> {
    private val scenario = step.apiData.resolve(step)
    /**
     * Prepared once per generator with the step's success criteria turned into a schema; these are
     * what resolveScenarios receives on every evaluation.
     */
    private val scenarios = step.apiData.prepare(step, CriteriaUtils.toSchema(step.successCriteria))

    override fun evaluateParameters(
        ctx: ExtendedContext,
        examples: List<PartialExample<*>>
    ): Pair<ExtendedContext, List<PartialExample<*>>> {
        // The criteria schema travels with the resolved candidates so each response pattern can be
        // narrowed by it.
        val (resolvedScenarios, criteriaSchema) = resolveScenarios(ctx, scenarios) ?: return Pair(ctx, examples)
        val example = try {
            buildExample(ctx)
        } catch (e: Throwable) {
            logger.debug(e, "Failed to generate partial example data for step ${step.stepId}")
            return Pair(ctx, examples)
        }
        // Candidates are tried in order. The first whose extraction does not throw has its context
        // returned and its single example appended, and the remaining candidates are skipped.
        for (candidate in resolvedScenarios) {
            val extracted = runCatching {
                extractOutputs(candidate, example, ctx, criteriaSchema)
            }.getOrElse {
                null
            } ?: continue
            return Pair(extracted.first, examples + extracted.second)
        }

        return Pair(ctx, examples)
    }

    private fun buildExample(ctx: ExtendedContext): HttpPartialExampleData {
        // Placeholders in the body and parameters are replaced by looking their names up in the
        // current context.
        val transformer = ValueTransformer { name -> ctx.getValue(name) }
        val body = transformer.transform(step.requestBody?.resolvePayload() ?: NoBodyValue)
        val params = resolveParameters(transformer)
        var example = HttpPartialExampleData(
            step = step,
            scenario = scenario,
            contextName = ctx.baseName,
        ).withRequestBody(body)
        // Each call returns a new example, so the variable is reassigned once per parameter.
        params.forEach { param -> example = example.withRequestParameter(param.name, param.value.toValue(), param.location) }
        return example
    }

    private fun extractOutputs(
        candidate: Scenario,
        example: HttpPartialExampleData,
        ctx: ExtendedContext,
        criteriaSchema: CriteriaSchema?
    ): Pair<ExtendedContext, List<HttpPartialExampleData>> {
        val responseType = responsePattern(candidate, criteriaSchema)
        // The starting body comes from the candidate's body pattern narrowed by the criteria, so it
        // meets them; outputs then overwrite parts of it.
        var responseExample = example.withResponseBody(ExampleValues.generate(StepEvaluator.patternResolver.select(responseType, candidate.resolver, "response.body"), candidate.resolver))
        var interim = ctx
        step.outputs.forEach { (key, output) ->
            // A failing output leaves both the context and the example as they were.
            runCatching {
                val expression = output.strip()
                val pattern = StepEvaluator.patternResolver.select(responseType, candidate.resolver, expression)
                // The resolver is copied with the output expression as its mode before a value is
                // generated for the selected pattern.
                val generated = candidate.resolver.copy(newMode = expression).generate(pattern)
                val updatedExample = applyOutput(responseExample, output.expression, generated)
                // For output key id of step s1, the value lands at steps.s1.outputs.id.
                val updatedContext = interim.withValue("steps.${step.stepId}.outputs.$key", generated)
                responseExample = updatedExample
                interim = updatedContext
            }.getOrElse {
                logger.debug(it)
                null
            }
        }
        return Pair(interim, listOf(responseExample))
    }

    private fun responsePattern(candidate: Scenario, criteriaSchema: CriteriaSchema?): Pattern {
        val responseType = responseSchema(candidate.httpResponsePattern, candidate.resolver)
        // Without criteria the full response shape is used; if applying criteria gives null, a
        // no-body pattern is used instead.
        val responseCriteria = criteriaSchema ?: return responseType
        return applyCriteria(responseType, responseCriteria, candidate.resolver) ?: NoBodyPattern
    }

    private fun applyOutput(example: HttpPartialExampleData, expression: String, value: Value): HttpPartialExampleData {
        // Any expression containing response.header is treated as a header: a normalized
        // response.header.Location becomes the header name Location.
        if (expression.contains("response.header")) {
            val name = PlaceholderUtils.normalize(expression).removePrefix("response.header").removePrefix(".")
            return example.withResponseParameter(name, value, ParameterLocation.HEADER)
        }

        // Everything else is a body path, so response.body.id becomes id, and a bare response.body
        // gives an empty path.
        val path = PlaceholderUtils.normalize(expression).removePrefix("response.body").removePrefix(".")
        return example.withResponseBody(StepEvaluator.valueSetter.updateByPath(example.responseBody, path, value))
    }

    // The criteria left after statusCode checks come back from evaluateCriteria as the schema.
    private fun resolveScenarios(ctx: ExtendedContext, scenarios: Outcomes<Scenario>): Pair<List<Scenario>, CriteriaSchema?>? =
        evaluateCriteria(ctx, scenarios)?.takeIf { it.first.isNotEmpty() }?.let { (list, assertion) -> Pair(list, assertion?.let(::CriteriaSchema)) }

    private fun applyCriteria(pattern: Pattern, criteriaSchema: CriteriaSchema, resolver: Resolver): Pattern? =
        matchPattern(pattern, criteriaSchema.assertion, resolver)

    private fun responseSchema(response: HttpResponsePattern, resolver: Resolver): JSONObjectPattern {
        val headers = response.headersPattern.pattern
        val status = ExactValuePattern(NumberValue(response.status))
        // Output selectors see statusCode at the root and header and body under response, with the
        // body pattern passed through resolvedHop with the resolver.
        val body = JSONObjectPattern(mapOf("header" to JSONObjectPattern(headers), "body" to response.body.resolvedHop(resolver)))
        return JSONObjectPattern(mapOf("statusCode" to status, "response" to body))
    }
}
