/*
 * The Arazzo document as read from YAML or JSON. read requires info and at least one workflow;
 * readPartial accepts a document still being written.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.schemaToPattern
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.media.Schema
import java.io.File

/**
 * Jackson skips null fields when writing, so info and components are omitted when unset, but the
 * lists are always written, even when empty.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ArazzoObject(
    val arazzo: String = "1.0.1",
    val info: InfoObject? = null,
    val sourceDescriptions: List<SourceDescriptionObject> = emptyList(),
    val workflows: List<WorkflowObject> = emptyList(),
    val components: ComponentsObject? = null,
) {
    /**
     * Returns a new document and leaves the receiver unchanged; for workflows [a, b], passing a
     * changed b gives [a, b'] in the same position, while passing a new c gives [a, b, c].
     */
    fun updateElseAdd(workflow: WorkflowObject): ArazzoObject = when {
        // Every workflow that shares the id is replaced, not only the first one.
        workflows.any { it.workflowId == workflow.workflowId } -> copy(workflows = workflows.map { if (it.workflowId == workflow.workflowId) workflow else it })
        else -> copy(workflows = workflows + workflow)
    }

    companion object {
        /**
         * One mapper is shared by reading, toMap and resolveReusable. The Kotlin module lets
         * Jackson build the data classes and use their defaults for absent keys, and keys the
         * model does not declare are ignored instead of failing the read.
         */
        internal val mapper: ObjectMapper = ObjectMapper(YAMLFactory()).registerKotlinModule()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        /**
         * Whatever is thrown while reading is rethrown as a ContractException carrying the file
         * path and the original message. This covers an unreadable file, bad syntax, a missing
         * required field such as a step's stepId, and an unsupported source type.
         */
        fun readPartial(file: File): ArazzoObject = runCatching { mapper.readValue(file, ArazzoObject::class.java) }
            .getOrElse { throw ContractException("Could not read Arazzo file ${file.path}: ${it.message}", file.path) }

        /**
         * The checks run after parsing in this order: info, then workflows, then
         * sourceDescriptions. Only the first missing one is reported.
         */
        fun read(file: File): ArazzoObject = readPartial(file).also {
            if (it.info == null) throw ContractException("Arazzo file ${file.path} has no info", file.path)
            if (it.workflows.isEmpty()) throw ContractException("Arazzo file ${file.path} has no workflows", file.path)
            if (it.sourceDescriptions.isEmpty()) throw ContractException("Arazzo file ${file.path} has no sourceDescriptions", file.path)
        }
    }
}

/**
 * title and version have no defaults, so an info block without either of them fails in
 * readPartial.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class InfoObject(val title: String, val version: String, val summary: String? = null, val description: String? = null)

/**
 * type defaults to openapi when the document leaves it out.
 */
data class SourceDescriptionObject(val name: String, val url: String, val type: SourceDescriptionType = SourceDescriptionType.OpenApi)

enum class SourceDescriptionType(@get:JsonValue val value: String) {
    OpenApi("openapi"), AsyncApi("asyncapi"), Arazzo("arazzo");

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): SourceDescriptionType = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
            ?: throw ContractException("Source description type not supported: $value", value)
    }
}

/** Reusable objects; a step or workflow points at one with {reference: $components.<kind>.<name>}. */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ComponentsObject(
    val inputs: Map<String, Map<String, Any?>>? = null,
    val parameters: Map<String, Map<String, Any?>>? = null,
    val successActions: Map<String, Map<String, Any?>>? = null,
    val failureActions: Map<String, Map<String, Any?>>? = null,
    val schemas: Map<String, Schema<*>>? = null,
) {
    /** Each input schema becomes a pattern under its type alias, e.g. inputs.Order -> (Order). */
    fun inputToRalraroPattern(): Map<String, Pattern> =
        inputs.orEmpty().map { (name, schema) -> "($name)" to toPattern(schema, name) }.toMap() +
            schemas.orEmpty().map { (name, schema) -> "($name)" to schemaToPattern(schema, name) }.toMap()

    /**
     * Only these four kinds are searched. Any other kind, a kind whose map is absent, or a missing
     * name gives null, which resolveReusable reports as component not found.
     */
    internal fun find(kind: String, name: String): Map<String, Any?>? = when (kind) {
        "parameters" -> parameters
        "successActions" -> successActions
        "failureActions" -> failureActions
        "inputs" -> inputs
        else -> null
    }?.get(name)
}

/**
 * The raw schema map is rewritten so its refs point at schema names, converted to a swagger Schema
 * with swagger's own mapper, and then made a pattern named typeAlias. For example,
 * "#/components/inputs/Order" becomes "#/components/schemas/Order".
 */
internal fun toPattern(schema: Map<String, Any?>, typeAlias: String? = null): Pattern =
    schemaToPattern(Json.mapper().convertValue(schema.inlineComponentRefs(), Schema::class.java), typeAlias)

/** "#/components/inputs/X" refs are pointed at the schema name X, which the resolver holds as (X). */
@Suppress("UNCHECKED_CAST")
private fun Any?.inlineComponentRefs(): Any? = when (this) {
    is Map<*, *> -> entries.associate { (k, v) ->
        k to if (k == "\$ref" && v is String) "#/components/schemas/" + v.substringAfterLast("/") else v.inlineComponentRefs()
    }
    is List<*> -> map { it.inlineComponentRefs() }
    else -> this
}
