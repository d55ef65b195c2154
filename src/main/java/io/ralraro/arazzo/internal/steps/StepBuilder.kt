/*
 * Turns one asynchronous Arazzo step into registry entries, then rebuilds the step from the
 * mutations those entries produce. The send and receive passes register output visitors and
 * payload handlers on a RequestRegistry. Whether the step's action is Send or Receive decides
 * whether the operation's whole payload and headers are used, or only its correlation data. Each
 * visitor or handler yields a Mutation, and applyAll folds the collected mutations over the
 * wrapped step by copying it, so the wrapped step itself is not changed.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.arazzo.internal.action.ActionType
import io.ralraro.arazzo.internal.action.AsyncStep
import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.action.CriteriaType
import io.ralraro.arazzo.internal.action.Parameter
import io.ralraro.arazzo.internal.action.ParameterLocation
import io.ralraro.arazzo.internal.action.SuccessAction
import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.StepObjectAction
import io.ralraro.arazzo.internal.pattern.lookup.OptionalSegmentFinder
import io.ralraro.arazzo.internal.request.PatternEntry
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

internal class StepBuilder(private val step: AsyncStep): ExtrapolatedStep {
    override val stepId = step.stepId
    private val operation = step.apiData.resolve(step)
    /**
     * Uses the step's own action when it is set, and otherwise derives one from the operation's
     * action through reverse().
     */
    private val action = step.action ?: StepObjectAction.fromValue(operation.action).reverse()

    override fun applySend(registry: RequestRegistry): RequestRegistry {
        // Any action other than Send exposes the whole message: body fields under the message.body
        // prefix and header fields under message.header, both keyed by the step's outputs
        // expression.
        if (action != StepObjectAction.Send) {
            val outputsExpression = "\$steps.${step.stepId}.outputs"
            val payloadPattern = resolvedHop(operation.payloadPattern, step.resolver)
            // The headers pattern, once a reference to it is resolved, must be a non-null
            // JSONObjectPattern, or this line throws; the copy is relabelled with the (header) type alias.
            val headersPattern = (resolvedHop(operation.headersPattern, step.resolver) as JSONObjectPattern).copy(typeAlias = "(header)")

            return registry.addWithVisitor(outputsExpression, payloadPattern)
            { entry -> Mutation.AddOutput.create(step.stepId, "message.body", payloadPattern, entry) }
                .addWithVisitor(outputsExpression, headersPattern)
            { entry -> Mutation.AddOutput.create(step.stepId, "message.header", headersPattern, entry) }
        } else {
            // A Send step exposes only its correlation data, and when none can be built the
            // registry is returned unchanged.
            val correlation = AsyncCorrelationData.create(operation, step, action) ?: return registry
            return registry.addWithVisitor(correlation.buildOutputExpression(step.stepId), correlation.toCorrelationPattern())
            { entry -> Mutation.AddOutput.create(step.stepId, correlation.locationPath, correlation.parent, entry) }
        }
    }

    override fun applyReceive(registry: RequestRegistry): RequestRegistry {
        if (action != StepObjectAction.Receive) {
            val payloadPattern = resolvedHop(operation.payloadPattern, step.resolver)
            val headerParams = operation.headerParams()
            // The handled payload becomes the request body with no content type, and each header
            // of the operation is registered as a request parameter.
            return registry.addHandler(step.stepId, payloadPattern) { payload -> Mutation.SetPayload.create(step.stepId, null, payload) }
                .addRequests(step.stepId, headerParams)
        } else {
            val correlation = AsyncCorrelationData.create(operation, step, action) ?: return registry
            // A Receive step stores the received correlation payload as the step's value through a
            // custom mutation, not as a request body.
            return registry.addHandler(step.stepId, correlation.toCorrelationPattern())
            { payload ->
                Result.success(Mutation.CustomMutation(step.stepId, AsyncStep::class) { target ->
                    target.copy(correlationId = ExpressionOrValue(ArazzoValue.from(payload)))
                })
            }
        }
    }

    /**
     * Each mutation yields a new step that the next one starts from, so order matters: a later
     * AddParameter with the same name and location replaces an earlier one. Nested MultiMutations
     * are applied recursively to the step built so far.
     */
    override fun applyAll(mutations: List<Mutation>): AsyncStep = mutations.fold(step) { transformingStep, mutation -> when (mutation) {
        is Mutation.AddOutput -> transformingStep.addOutput(mutation.prefix, mutation.pattern, mutation.entry)
        is Mutation.SetPayload -> transformingStep.withRequestBody(mutation.contentType, mutation.payload)
        is Mutation.AddParameter -> transformingStep.withParameter(mutation.name, mutation.parameterLocation, mutation.source)
        is Mutation.MultiMutations -> StepBuilder(transformingStep).applyAll(mutation.mutations)
        is Mutation.CustomMutation<*> -> mutation.apply(transformingStep)
    } }

    private fun OperationDTO.headerParams(): List<ParamRequest> =
        toParameters((resolvedHop(headersPattern, step.resolver) as JSONObjectPattern).pattern, ParameterLocation.HEADER)

    /**
     * Registers the output, and when a segment along its path may be missing, adds an END success action
     * guarded by a null check on that segment.
     */
    private fun AsyncStep.addOutput(prefix: String, pattern: Pattern, entry: PatternEntry): AsyncStep {
        // Strips the step's outputs root from the entry so the remainder can be placed under the
        // prefix, such as message.body.
        val expression = "\$" + ExpressionHelpers.joinPath(prefix, entry.key.removePrefix("\$steps.$stepId.outputs"))
        val outputName = ExpressionHelpers.toOutputName(expression)
        // A duplicate output name keeps the first registration and adds no end action.
        if (outputs.containsKey(outputName)) {
            logger.debug("Output $outputName already exists for step $stepId")
            return this
        }

        val updatedOutputs = outputs + (outputName to ArazzoExpression(expression))
        val relativePath = entry.key.removePrefix("\$steps.$stepId.outputs")
        val optionalSegment = optionalSegmentFinder.firstOptionalSegment(pattern, resolver, relativePath)
            ?: return copy(outputs = updatedOutputs)

        val optionalExpression = ExpressionHelpers.joinPath(prefix, optionalSegment)
        // Criteria from existing success actions and the step's own success criteria are both
        // checked, so the same null guard is not added twice.
        val existingCriteria = onSuccess.flatMap { it.criteria } + successCriteria
        if (ExtrapolatedStep.hasCriterion(existingCriteria, "\$$optionalExpression == null")) {
            return copy(outputs = updatedOutputs)
        }

        // A [0] segment stands for an empty array and gives IsArrayEmpty; any other segment gives
        // its Pascal-cased form plus IsMissing.
        val actionName = if (optionalSegment == "[0]") "IsArrayEmpty" else ExpressionHelpers.toPascalCase(optionalSegment) + "IsMissing"
        val endAction = SuccessAction(
            actionName, ActionType.END,
            criteria = listOf(Criteria("\$$optionalExpression == null", type = CriteriaType.SIMPLE))
        )
        return copy(onSuccess = onSuccess + endAction, outputs = updatedOutputs)
    }

    private fun AsyncStep.withRequestBody(contentType: String?, payload: Any?): AsyncStep =
        copy(requestBody = RequestBodyObject(contentType, ArazzoValue.from(payload)))

    /** Replaces any parameter with the same name and location. */
    private fun AsyncStep.withParameter(name: String, location: ParameterLocation, source: Any?): AsyncStep {
        val remaining = parameters.filterNot { it.name == name && it.location == location }
        // The replacement is appended after the remaining parameters instead of keeping the old
        // position.
        return copy(parameters = remaining + Parameter(name, location, ExpressionOrValue(ArazzoValue.from(source))))
    }

    companion object {
        /**
         * One finder is shared by every StepBuilder instance.
         */
        private val optionalSegmentFinder = OptionalSegmentFinder()
    }
}
