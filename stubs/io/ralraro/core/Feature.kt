// Stand-in for the maker's io.ralraro.core library (an OpenAPI spec read into scenarios); written from its callers here.
// Reads OpenAPI 3 with swagger-parser; schemas become core patterns and back.
package io.ralraro.core

import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.NoSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterArrayPattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.toValue
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.ComposedSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.security.SecurityScheme
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions
import java.io.File

/** One operation answered with one status. */
data class Scenario(
    val operationId: String?,
    val method: String,
    val path: String,
    val status: Int,
    val httpRequestPattern: HttpRequestPattern,
    val httpResponsePattern: HttpResponsePattern,
    val resolver: Resolver,
    val requestContentType: String? = null,
)

data class Feature(
    val name: String,
    val path: String = "",
    val scenarios: List<Scenario> = emptyList(),
    val serverUrls: List<String> = emptyList(),
) {
    /** The OpenAPI schema of a pattern; named types become $refs to #/components/schemas. */
    fun toOpenApiSchema(pattern: Pattern): Schema<*> = when (pattern) {
        is DeferredPattern -> Schema<Any>().`$ref`("#/components/schemas/" + withoutPatternDelimiters(pattern.typeAlias))
        is JSONObjectPattern -> Schema<Any>().type("object").also { schema ->
            pattern.pattern.forEach { (key, child) -> schema.addProperty(withoutOptionality(key), toOpenApiSchema(child)) }
            schema.required(pattern.pattern.keys.filter { !isOptional(it) }.ifEmpty { null })
        }
        is ListPattern -> ArraySchema().items(toOpenApiSchema(pattern.pattern))
        is StringPattern -> Schema<Any>().type("string").minLength(pattern.minLength).maxLength(pattern.maxLength).pattern(pattern.regex)
        is NumberPattern -> Schema<Any>().type(if (pattern.isDoubleFormat) "number" else "integer")
        is BooleanPattern -> Schema<Any>().type("boolean")
        is ExactValuePattern -> Schema<Any>().also { it.enum = listOf(pattern.pattern.toStringLiteral()) }
        is QueryParameterScalarPattern -> toOpenApiSchema(pattern.pattern)
        is QueryParameterArrayPattern -> ArraySchema().items(toOpenApiSchema(pattern.pattern.single()))
        is AnyPattern -> pattern.pattern.filter { it != NullPattern }.let { choices ->
            val nullable = choices.size < pattern.pattern.size
            (if (choices.size == 1) toOpenApiSchema(choices.single()) else ComposedSchema().oneOf(choices.map(::toOpenApiSchema)))
                .also { if (nullable) it.nullable = true }
        }
        else -> Schema<Any>()
    }

    companion object {
        fun fromFile(file: File): Feature {
            val result = OpenAPIV3Parser().readLocation(file.path, null, ParseOptions())
            val openApi = result.openAPI ?: throw ContractException("Could not read OpenAPI spec ${file.path}: ${result.messages.orEmpty().joinToString()}")
            return Feature(file.name, file.path, scenarios(openApi), openApi.servers.orEmpty().mapNotNull { it.url })
        }

        private fun scenarios(openApi: OpenAPI): List<Scenario> {
            val resolver = Resolver(newPatterns = openApi.components?.schemas.orEmpty().map { (name, schema) -> "($name)" to schemaToPattern(schema, name) }.toMap())
            return openApi.paths.orEmpty().flatMap { (path, item) ->
                item.readOperationsMap().flatMap { (method, operation) -> scenarios(openApi, path, method.name, operation, item.parameters.orEmpty(), resolver) }
            }
        }

        private fun scenarios(
            openApi: OpenAPI, path: String, method: String, operation: Operation,
            shared: List<io.swagger.v3.oas.models.parameters.Parameter>, resolver: Resolver,
        ): List<Scenario> {
            val parameters = (shared + operation.parameters.orEmpty()).groupBy { it.`in` }
            fun patterns(location: String, optionalKeys: Boolean = true) = parameters[location].orEmpty().associate {
                val pattern = it.schema?.let { schema -> schemaToPattern(schema) } ?: StringPattern()
                (if (optionalKeys && it.required != true) "${it.name}?" else it.name) to pattern
            }
            val requestMedia = operation.requestBody?.content?.entries?.firstOrNull()
            val security = (operation.security ?: openApi.security).orEmpty().flatMap { it.keys }
                .mapNotNull { openApi.components?.securitySchemes?.get(it)?.toSecurityScheme() }.ifEmpty { listOf(NoSecurityScheme) }
            val request = HttpRequestPattern(
                method = method,
                httpPathPattern = HttpPathPattern.from(path, patterns("path", optionalKeys = false)),
                httpQueryParamPattern = HttpQueryParamPattern(patterns("query").mapValues { (_, p) -> if (p is ListPattern) QueryParameterArrayPattern(listOf(p.pattern), "") else QueryParameterScalarPattern(p) }),
                headersPattern = HttpHeadersPattern(patterns("header"), requestMedia?.key),
                body = requestMedia?.value?.schema?.let { schemaToPattern(it) } ?: NoBodyPattern,
                securitySchemes = security,
            )
            return operation.responses.orEmpty().mapNotNull { (code, response) ->
                val status = code.toIntOrNull() ?: return@mapNotNull null
                val media = response.content?.entries?.firstOrNull()
                val headers = response.headers.orEmpty().mapKeys { (name, header) -> if (header.required == true) name else "$name?" }
                    .mapValues { (_, header) -> header.schema?.let { schemaToPattern(it) } ?: StringPattern() }
                Scenario(
                    operation.operationId, method, path, status, request,
                    HttpResponsePattern(status, HttpHeadersPattern(headers, media?.key), media?.value?.schema?.let { schemaToPattern(it) } ?: NoBodyPattern),
                    resolver, requestMedia?.key,
                )
            }
        }

        private fun SecurityScheme.toSecurityScheme(): OpenAPISecurityScheme? = when {
            type == SecurityScheme.Type.HTTP && scheme.equals("bearer", ignoreCase = true) -> BearerSecurityScheme
            type == SecurityScheme.Type.HTTP && scheme.equals("basic", ignoreCase = true) -> BasicAuthSecurityScheme
            type == SecurityScheme.Type.APIKEY && `in` == SecurityScheme.In.HEADER -> APIKeyInHeaderSecurityScheme(name)
            type == SecurityScheme.Type.APIKEY && `in` == SecurityScheme.In.QUERY -> APIKeyInQueryParamSecurityScheme(name)
            else -> null
        }
    }
}

/** The pattern of an OpenAPI schema: $refs become named types "(X)", keys not required become optional "key?". */
fun schemaToPattern(schema: Schema<*>, typeAlias: String? = null): Pattern {
    val alias = typeAlias?.let { "($it)" }
    schema.`$ref`?.let { return DeferredPattern("(${it.substringAfterLast("/")})") }
    val type = schema.type ?: schema.types?.firstOrNull { it != "null" }
    val pattern: Pattern = when {
        schema.enum != null -> AnyPattern(schema.enum.map { ExactValuePattern(toValue(it)) }, typeAlias = alias)
        schema.oneOf != null || schema.anyOf != null -> AnyPattern((schema.oneOf ?: schema.anyOf).map { schemaToPattern(it) }, typeAlias = alias)
        schema.allOf != null -> schema.allOf.map { schemaToPattern(it) }.let { parts ->
            if (parts.size == 1) parts.single()
            else JSONObjectPattern(parts.filterIsInstance<JSONObjectPattern>().fold(emptyMap()) { all, part -> all + part.pattern }, alias)
        }
        type == "array" || schema is ArraySchema -> ListPattern(schema.items?.let { schemaToPattern(it) } ?: AnyValuePattern, alias)
        type == "object" || schema.properties != null -> JSONObjectPattern(
            schema.properties.orEmpty().map { (key, child) -> (if (key in schema.required.orEmpty()) key else "$key?") to schemaToPattern(child) }.toMap(),
            alias,
        )
        type == "string" -> StringPattern(alias, schema.minLength, schema.maxLength, schema.example?.toString(), schema.pattern)
        type == "integer" || type == "number" ->
            NumberPattern(alias, type == "number", schema.minimum?.toDouble(), schema.maximum?.toDouble(), schema.example?.toString())
        type == "boolean" -> BooleanPattern(alias, schema.example?.toString())
        else -> AnyValuePattern
    }
    return if (schema.nullable == true) pattern.toNullable(null) else pattern
}
