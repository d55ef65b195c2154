/*
 * Models a workflow of the document together with helpers shared with StepObject. resolveReusable
 * turns the raw maps of parameters and actions, each written inline or as a $components reference,
 * into runtime objects through the shared document mapper; toMap does the reverse when writing.
 * from rebuilds a workflow from an ExecutionContext and turns its input pattern back into an
 * OpenAPI schema map.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonInclude
import io.ralraro.arazzo.internal.action.ExecutionContext
import io.ralraro.arazzo.internal.action.FailureAction
import io.ralraro.arazzo.internal.action.Parameter
import io.ralraro.arazzo.internal.action.SuccessAction
import io.ralraro.core.Feature
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.swagger.v3.core.util.Json

@JsonInclude(JsonInclude.Include.NON_NULL)
data class WorkflowObject(
    val workflowId: String,
    val summary: String? = null,
    val description: String? = null,
    val inputs: Map<String, Any?>? = null,
    val dependsOn: List<String>? = null,
    val steps: List<StepObject> = emptyList(),
    val successActions: List<Map<String, Any?>>? = null,
    val failureActions: List<Map<String, Any?>>? = null,
    val outputs: Map<String, ArazzoExpression>? = null,
    val parameters: List<Map<String, Any?>>? = null,
) {
    /**
     * inputs holds a JSON schema as a plain map; without one there is no pattern.
     */
    fun inputSchemaToRalraroPattern(): Pattern? = inputs?.let { toPattern(it) }

    fun resolveSuccessActions(spec: ArazzoObject): List<SuccessAction> = resolveReusable(successActions, spec, "successActions")
    fun resolveFailureActions(spec: ArazzoObject): List<FailureAction> = resolveReusable(failureActions, spec, "failureActions")
    fun resolveParameters(spec: ArazzoObject): List<Parameter> = resolveReusable(parameters, spec, "parameters")

    /**
     * In from, inputs equal to AnyValuePattern are written as absent, and any other input pattern
     * goes through an OpenAPI schema into a plain map.
     */
    companion object {
        /** Writes an executed or extrapolated workflow context back as a document workflow. */
        fun from(context: ExecutionContext): WorkflowObject = WorkflowObject(
            workflowId = context.workflowId,
            summary = context.summary,
            description = context.description,
            inputs = context.inputs.takeIf { it != AnyValuePattern }?.let { pattern ->
                @Suppress("UNCHECKED_CAST")
                Json.mapper().convertValue(Feature(name = context.workflowId).toOpenApiSchema(pattern), Map::class.java) as Map<String, Any?>
            },
            dependsOn = context.dependsOn.ifEmpty { null },
            steps = context.steps.map(StepObject::from),
            successActions = context.successActions.map(::toMap).ifEmpty { null },
            failureActions = context.failureActions.map(::toMap).ifEmpty { null },
            outputs = context.outputs.ifEmpty { null },
            parameters = context.parameterObjects.map(::toMap).ifEmpty { null },
        )
    }
}

/**
 * Converting through the document mapper gives the same field names and null handling that reading
 * uses.
 */
@Suppress("UNCHECKED_CAST")
internal fun toMap(value: Any): Map<String, Any?> = ArazzoObject.mapper.convertValue(value, Map::class.java) as Map<String, Any?>

/**
 * Entries are either inline objects or {reference: "$components.<kind>.<name>"}; a parameter
 * reference may carry a value that replaces the component's value.
 */
internal inline fun <reified T> resolveReusable(entries: List<Map<String, Any?>>?, spec: ArazzoObject, kind: String): List<T> =
    entries.orEmpty().map { entry ->
        val reference = entry["reference"] as? String
        // An entry without a reference is converted exactly as written.
        val resolved = if (reference == null) entry else {
            // removePrefix returns its input unchanged when the prefix is missing, and that is how
            // a wrong kind is detected. With kind parameters, "$components.parameters.page" gives
            // "page", but "$components.inputs.page" throws.
            val name = reference.removePrefix("\$components.$kind.").takeIf { it != reference }
                ?: throw ContractException("Reference $reference is not a $kind component", reference)
            val component = spec.components?.find(kind, name) ?: throw ContractException("Component $reference not found", reference)
            // A value key on the reference entry, even a null one, replaces the component's value;
            // the entry's other keys are dropped. For example, a component {name: page, value: 1}
            // referenced with value 5 resolves to {name: page, value: 5}.
            if (entry.containsKey("value")) component + ("value" to entry["value"]) else component
        }
        // Conversion failures become a ContractException naming the kind and the resolved map.
        runCatching { ArazzoObject.mapper.convertValue(resolved, T::class.java) }
            .getOrElse { throw ContractException("Invalid $kind entry $resolved: ${it.message}", kind) }
    }
