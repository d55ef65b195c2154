/*
 * Turns one HTTP step and the API scenario it maps to into request and response patterns for a
 * registry, then folds the mutations those checks produce back into a new step. Response body and
 * headers are registered under the step's outputs expression, and their visitors emit output
 * mutations. The request body, the security parameters and the path, query and header parameters
 * are registered as request handlers. build later applies the collected mutations in order and
 * always appends a status-code success criterion taken from the same scenario.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.arazzo.internal.action.ActionType
import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.action.CriteriaType
import io.ralraro.arazzo.internal.action.HttpStep
import io.ralraro.arazzo.internal.action.Parameter
import io.ralraro.arazzo.internal.action.ParameterLocation
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.action.SuccessAction
import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.arazzo.internal.patterns.lookup.ExpressionResolver
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.request.PatternEntry
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.NoSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Scenario
import io.ralraro.core.URLPathSegmentPattern
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

/**
 * Holds the original step immutably, and every mutation produces a copied HttpStep instead.
 */
internal class StepPatternResolver(private val step: HttpStep) : ExtrapolatedStep {
    override val stepId: String = step.stepId
    /**
     * Resolved once per instance, so the response, request and status checks all read the same
     * scenario.
     */
    private val scenario: Scenario = step.apiData.resolve(step)

    override fun applySend(registry: RequestRegistry): RequestRegistry {
        // resolvedHop follows a reference pattern to its definition, so visitors see the actual
        // body shape.
        val bodyPattern = resolvedHop(scenario.httpResponsePattern.body, scenario.resolver)
        // Header patterns are wrapped as an object pattern so the registry can walk them like body
        // fields.
        val headerPattern = JSONObjectPattern(
            pattern = scenario.httpResponsePattern.headersPattern.pattern,
            typeAlias = "(header)",
        )

        // Both patterns share the outputs prefix, and the callback prefix ("response.body" or
        // "response.header") tells the resulting outputs apart.
        return registry
            .addWithVisitor("\$steps.$stepId.outputs", bodyPattern) { resolveBodyResult(bodyPattern, it) }
            .addWithVisitor("\$steps.$stepId.outputs", headerPattern) { resolveHeaderResult(headerPattern, it) }
    }

    override fun applyReceive(registry: RequestRegistry): RequestRegistry {
        val bodyPattern = resolvedHop(scenario.httpRequestPattern.body, scenario.resolver)
        val extraParams = requestParams(scenario.httpRequestPattern)
        // The second value lists query-parameter names per scheme, in the same order as the
        // alternatives inside the combined pattern.
        val (combinedSecurityPattern, queryParamNames) = securityPatterns(scenario.httpRequestPattern.securitySchemes)

        // Each handler maps a value chosen for its pattern to a mutation, so resolution order
        // follows registration order.
        return registry
            .addHandler(stepId, bodyPattern) { resolveRequestBodyResult(it) }
            .addHandler(stepId, combinedSecurityPattern) { resolveQueryParamResult(queryParamNames, it) }
            .addRequests(stepId, extraParams)
    }

    override fun applyAll(mutations: List<Mutation>): Step {
        return applyActions(mutations)
    }

    /**
     * Mutations apply left to right, and a later SetPayload replaces an earlier body.
     */
    fun applyActions(mutations: List<Mutation>): HttpStep {
        val updatedStep = mutations.fold(step) { transformingStep, mutation ->
            when (mutation) {
                is Mutation.AddOutput -> addOutput(transformingStep, mutation.prefix, mutation.pattern, mutation.entry)
                is Mutation.SetPayload -> addRequestBody(transformingStep, mutation.contentType, mutation.payload)
                is Mutation.AddParameter -> addParameter(transformingStep, mutation.name, mutation.parameterLocation, mutation.source)
                is Mutation.CustomMutation<*> -> mutation.apply(transformingStep)
                is Mutation.MultiMutations -> StepPatternResolver(transformingStep).applyActions(mutation.mutations)
            }
        }

        // With a scenario status of 200, this gives "$statusCode == 200".
        val statusCheck = "\$statusCode == ${scenario.status}"
        val updatedSuccessCriteria = ExtrapolatedStep.appendCriterion(updatedStep.successCriteria, statusCheck)
        return updatedStep.copy(successCriteria = updatedSuccessCriteria)
    }

    companion object {
        /**
         * Shared by all instances; it maps a pattern and relative path to an extrapolated
         * expression path.
         */
        private val expressionResolver = ExpressionResolver()
    }

    /**
     * Path, query and header parameters are listed in that order, each with its own pattern.
     */
    private fun requestParams(request: HttpRequestPattern): List<ParamRequest> {
        return buildList {
            addAll(pathParams(request.httpPathPattern))
            addAll(toParameters(request.httpQueryParamPattern.queryPatterns, ParameterLocation.QUERY))
            addAll(toParameters(request.headersPattern.pattern, ParameterLocation.HEADER))
        }
    }

    private fun pathParams(httpPathPattern: HttpPathPattern?): List<ParamRequest> {
        return httpPathPattern?.pathSegmentPatterns
            ?.mapNotNull { segment ->
                if (segment.pattern is ExactValuePattern || segment.key == null) return@mapNotNull null
                ParamRequest(segment.key ?: "", segment.pattern) { resolvePathParamResult(segment, it) }
            } ?: emptyList()
    }

    private fun securityPatterns(schemes: List<OpenAPISecurityScheme>): Pair<Pattern, List<Set<String>>> {
        // A lone no-security scheme needs no credentials, and NoBodyPattern stands for nothing to
        // send.
        if (schemes.size == 1 && schemes.single() is NoSecurityScheme) {
            return NoBodyPattern to emptyList()
        }

        // Each scheme becomes one object alternative, so any single scheme's credentials can
        // satisfy the combined pattern.
        val patterns = schemes.map { scheme -> JSONObjectPattern(securityParamPatterns(scheme)) }

        return AnyPattern(patterns, extensions = emptyMap()) to schemes.map(::securityParamNames)
    }

    /**
     * Only API-key-in-query schemes contribute names, and composite schemes union those of their
     * children.
     */
    private fun securityParamNames(scheme: OpenAPISecurityScheme): Set<String> {
        return when (scheme) {
            is APIKeyInQueryParamSecurityScheme -> setOf(scheme.name)
            is CompositeSecurityScheme -> scheme.schemes.fold(emptySet()) { acc, child ->
                acc + securityParamNames(child)
            }
            else -> emptySet()
        }
    }

    /**
     * Bearer and basic both map to the Authorization header, composite children are merged with
     * later keys replacing earlier ones, and a no-security alternative asks for nothing.
     */
    private fun securityParamPatterns(scheme: OpenAPISecurityScheme): Map<String, Pattern> {
        return when (scheme) {
            is APIKeyInHeaderSecurityScheme -> mapOf(
                scheme.name to ParameterPattern.fromSecurityScheme(scheme)
            )
            is APIKeyInQueryParamSecurityScheme -> mapOf(
                scheme.name to ParameterPattern.fromSecurityScheme(scheme)
            )
            is BearerSecurityScheme -> mapOf("Authorization" to ParameterPattern.fromSecurityScheme(scheme))
            is BasicAuthSecurityScheme -> mapOf("Authorization" to ParameterPattern.fromSecurityScheme(scheme))
            is CompositeSecurityScheme -> scheme.schemes.fold(emptyMap()) { acc, child ->
                acc + securityParamPatterns(child)
            }
            is NoSecurityScheme -> emptyMap()
            else -> throw UnsupportedOperationException("Unsupported OpenAPISecurityScheme: ${scheme::class.java.name}")
        }
    }

    private fun resolveBodyResult(
        bodyPattern: Pattern,
        entry: PatternEntry
    ): Result<Mutation> = Mutation.AddOutput.create(step.stepId, "response.body", bodyPattern, entry)

    private fun resolveHeaderResult(
        headerPattern: JSONObjectPattern,
        entry: PatternEntry
    ): Result<Mutation> = Mutation.AddOutput.create(step.stepId, "response.header", headerPattern, entry)

    private fun resolveRequestBodyResult(value: Any): Result<Mutation> = Mutation.SetPayload.create(
        step.stepId,
        scenario.requestContentType,
        value
    )

    /**
     * The mutation uses the per-scheme name sets to tell which security values go to the query.
     */
    private fun resolveQueryParamResult(
        queryParamNames: List<Set<String>>,
        value: Any
    ): Result<Mutation> = Mutation.AddParameter.fromMap(step.stepId, queryParamNames, value)

    /**
     * Path parameters are keyed by the segment name, so a later value for the same segment
     * replaces the earlier one.
     */
    private fun resolvePathParamResult(
        segment: URLPathSegmentPattern,
        value: Any
    ): Result<Mutation> =
        Mutation.AddParameter.create(step.stepId, ParameterLocation.PATH, segment.key ?: "", value)

    private fun addOutput(
        target: HttpStep,
        prefix: String,
        valuePattern: Pattern,
        entry: PatternEntry
    ): HttpStep {
        // For key "$steps.s1.outputs.token", this leaves ".token".
        val relativePath = entry.key.removePrefix("\$steps.${target.stepId}.outputs")
        val joined = "\$" + ExpressionHelpers.joinPath(prefix, relativePath)
        val key = ExpressionHelpers.normalizeName(joined)
        // A duplicate output key is ignored, so applying the same mutation twice adds nothing.
        if (target.outputs.containsKey(key)) {
            logger.debug("Output $key already exists for step ${target.stepId}")
            return target
        }

        val outputs = target.outputs + (key to ArazzoExpression(joined))
        // Without an extrapolated path, only the output is recorded and no end action is added.
        val extrapolated = expressionResolver.resolve(valuePattern, target.resolver, relativePath)
            ?: return target.copy(outputs = outputs)

        val newKey = ExpressionHelpers.joinPath(prefix, extrapolated)
        // Criteria from success actions and step success criteria are both checked, so neither
        // place can hold a duplicate null check.
        val allCriteria = target.onSuccess.flatMap { it.criteria } + target.successCriteria

        if (ExtrapolatedStep.hasCriterion(allCriteria, "\$$newKey == null")) {
            return target.copy(outputs = outputs)
        }

        // Ends the workflow when the resolved output is missing
        val name = if (extrapolated == "[0]") {
            "IsArrayEmpty"
        } else {
            // Any other path becomes an identifier, so the action is named after the missing
            // field.
            val idKey = ExpressionHelpers.toIdentifier(extrapolated)
            "${idKey}IsMissing"
        }
        // One simple criterion ends the workflow when the resolved value is null.
        val criteria = listOf(
            Criteria(
                condition = "\$$newKey == null",
                type = CriteriaType.SIMPLE,
            )
        )
        val successAction = SuccessAction(
            name = name,
            actionType = ActionType.END,
            criteria = criteria,
        )

        // New end actions are appended after the existing success actions.
        return target.copy(
            onSuccess = target.onSuccess + successAction,
            outputs = outputs,
        )
    }

    /**
     * Any previous request body is replaced outright, not merged.
     */
    private fun addRequestBody(
        target: HttpStep,
        contentType: String?,
        value: Any
    ): HttpStep = target.copy(requestBody = RequestBodyObject(contentType, ArazzoValue.from(value)))

    private fun addParameter(
        target: HttpStep,
        name: String,
        location: ParameterLocation,
        value: Any
    ): HttpStep {
        // A parameter with the same name and location is dropped first, so each name and location
        // pair appears once.
        val filtered = target.parameters.filterNot {
            it.name == name && it.location == location
        }

        val parameter = Parameter(
            name = name,
            location = location,
            value = ExpressionOrValue(ArazzoValue.from(value)),
        )
        // The replacement goes to the end of the list, not to the position of the old entry.
        return target.copy(parameters = filtered + parameter)
    }
}
