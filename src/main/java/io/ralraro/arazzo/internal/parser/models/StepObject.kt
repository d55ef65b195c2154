/*
 * Models one workflow step as the document writes it and converts it to and from the runtime Step.
 * The resolve methods derive what execution needs: the operationId without its source prefix, the
 * JSON pointer part of an operationPath, and parameters and actions with component references
 * replaced through resolveReusable against the whole document. from goes the other way and writes
 * empty collections as null, so the class-level NON_NULL rule leaves them out of the output.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.action.AsyncStep
import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.action.FailureAction
import io.ralraro.arazzo.internal.action.Parameter
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.action.SuccessAction

/**
 * successCriteria in the document is read into and written from criteria.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class StepObject(
    val stepId: String,
    val description: String? = null,
    val operationId: String? = null,
    val operationPath: String? = null,
    val workflowId: String? = null,
    val parameters: List<Map<String, Any?>>? = null,
    val requestBody: RequestBodyObject? = null,
    @JsonProperty("successCriteria") val criteria: List<Criteria>? = null,
    val onSuccess: List<Map<String, Any?>>? = null,
    val onFailure: List<Map<String, Any?>>? = null,
    val outputs: Map<String, ArazzoExpression>? = null,
    val timeout: Long? = null,
    val fork: Boolean? = null,
    val join: JoinOption? = null,
    val action: StepObjectAction? = null,
    val correlationId: ExpressionOrValue? = null,
) {
    /** "$sourceDescriptions.petstore.getPet" names getPet of the source petstore. */
    fun resolveOperationId(): String? = operationId?.let { if (it.startsWith("\$sourceDescriptions.")) it.substringAfterLast('.') else it }

    /** The source name in a qualified operationId or operationPath, if any. */
    fun sourceName(): String? = when {
        // operationId is checked first. "$sourceDescriptions.petstore.getPet" gives "petstore";
        // only the part after the last dot is dropped.
        operationId?.startsWith("\$sourceDescriptions.") == true -> operationId.removePrefix("\$sourceDescriptions.").substringBeforeLast('.')
        // For an operationPath such as "{$sourceDescriptions.petstore.url}#/...", the name is the
        // text between the prefix and the next dot, so "petstore".
        operationPath?.contains("\$sourceDescriptions.") == true -> operationPath.substringAfter("\$sourceDescriptions.").substringBefore('.')
        else -> null
    }

    /** "{$sourceDescriptions.petstore.url}#/paths/~1pets~1{petId}/get" gives "/paths/~1pets~1{petId}/get". */
    fun resolvePath(): String? = operationPath?.let { if (it.contains('#')) it.substringAfter('#') else it }

    /**
     * resolveReusable is reified on its result type, so each of these lists is converted to
     * Parameter, SuccessAction or FailureAction just from the declared return type.
     */
    fun resolveParameters(spec: ArazzoObject): List<Parameter> = resolveReusable(parameters, spec, "parameters")
    fun resolveCriteria(spec: ArazzoObject): List<Criteria> = criteria.orEmpty()
    fun resolveSuccessActions(spec: ArazzoObject): List<SuccessAction> = resolveReusable(onSuccess, spec, "successActions")
    fun resolveFailureActions(spec: ArazzoObject): List<FailureAction> = resolveReusable(onFailure, spec, "failureActions")

    companion object {
        fun from(step: Step): StepObject {
            // Only an AsyncStep has an action and a correlationId; every other step gets null for
            // both.
            val (action, correlationId) = (step as? AsyncStep)?.let { it.action to it.correlationId } ?: (null to null)
            // Parameters and actions are converted to maps with toMap, so they are written out
            // inline with their resolved contents rather than as component references.
            return StepObject(
                stepId = step.stepId,
                description = step.description,
                operationId = step.operationId,
                operationPath = step.operationPath,
                workflowId = step.workflowId,
                parameters = step.parameters.map(::toMap).ifEmpty { null },
                requestBody = step.requestBody,
                criteria = step.successCriteria.ifEmpty { null },
                onSuccess = step.onSuccess.map(::toMap).ifEmpty { null },
                onFailure = step.onFailure.map(::toMap).ifEmpty { null },
                outputs = step.outputs.ifEmpty { null },
                timeout = step.timeout,
                fork = step.fork,
                join = step.joinOption,
                action = action,
                correlationId = correlationId,
            )
        }
    }
}
