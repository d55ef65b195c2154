// Stand-in for the maker's io.ralraro.core library (HTTP requests, responses and their patterns); written from its callers here.
package io.ralraro.core

import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.util.UUID

data class QueryParameters(private val params: List<Pair<String, String>> = emptyList()) {
    fun asValueMap(): Map<String, String> = params.toMap()
    fun plus(name: String, value: String): QueryParameters = QueryParameters(params.filter { it.first != name } + (name to value))
}

data class HttpRequest(
    val method: String? = null,
    val path: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NoBodyValue,
    val queryParams: QueryParameters = QueryParameters(),
) {
    fun updateBody(body: Value): HttpRequest = copy(body = body)
    fun updateHeader(name: String, value: String): HttpRequest = copy(headers = headers + (name to value))
    fun updateQueryParam(name: String, value: String): HttpRequest = copy(queryParams = queryParams.plus(name, value))

    fun toLogString(): String {
        val query = queryParams.asValueMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        return listOfNotNull(
            "${method ?: "GET"} ${path ?: "/"}${if (query.isEmpty()) "" else "?$query"}",
            headers.entries.joinToString("\n") { "${it.key}: ${it.value}" }.ifEmpty { null },
            body.takeIf { it != NoBodyValue }?.let { "\n" + it.toStringLiteral() },
        ).joinToString("\n")
    }
}

data class HttpResponse(
    val status: Int = 0,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NoBodyValue,
) {
    fun updateBody(body: Value): HttpResponse = copy(body = body)

    fun toLogString(): String = listOfNotNull(
        "$status",
        headers.entries.joinToString("\n") { "${it.key}: ${it.value}" }.ifEmpty { null },
        body.takeIf { it != NoBodyValue }?.let { "\n" + it.toStringLiteral() },
    ).joinToString("\n")
}

/** One segment of a path: a fixed text (ExactValuePattern) or a parameter named by key. */
data class URLPathSegmentPattern(val pattern: Pattern, val key: String? = null)

data class HttpPathPattern(val pathSegmentPatterns: List<URLPathSegmentPattern>, val path: String) {
    /** The path with each parameter taken from the dictionary (path.<key>) or generated. */
    fun generate(resolver: Resolver): String = "/" + pathSegmentPatterns.joinToString("/") { segment ->
        if (segment.key == null) segment.pattern.generate(resolver).toStringLiteral()
        else resolver.updateLookupPath(BreadCrumb.PARAM_PATH + segment.key).generate(segment.pattern).toStringLiteral()
    }

    companion object {
        /** "/pets/{petId}" with the parameters' patterns by name. */
        fun from(path: String, parameters: Map<String, Pattern>): HttpPathPattern = HttpPathPattern(
            path.split("/").filter { it.isNotEmpty() }.map { part ->
                if (part.startsWith("{") && part.endsWith("}")) part.removeSurrounding("{", "}").let { URLPathSegmentPattern(parameters[it] ?: StringPattern(), it) }
                else URLPathSegmentPattern(ExactValuePattern(StringValue(part)))
            },
            path,
        )
    }
}

data class HttpQueryParamPattern(val queryPatterns: Map<String, Pattern> = emptyMap())

data class HttpHeadersPattern(val pattern: Map<String, Pattern> = emptyMap(), val contentType: String? = null)

data class HttpRequestPattern(
    val method: String? = null,
    val httpPathPattern: HttpPathPattern? = null,
    val httpQueryParamPattern: HttpQueryParamPattern = HttpQueryParamPattern(),
    val headersPattern: HttpHeadersPattern = HttpHeadersPattern(),
    val body: Pattern = NoBodyPattern,
    val securitySchemes: List<OpenAPISecurityScheme> = emptyList(),
) {
    /** A request whose parameters come from the dictionary (path., query., header.) where given, else generated; optional ones only when given. */
    fun generate(resolver: Resolver): HttpRequest {
        fun values(section: String, patterns: Map<String, Pattern>): Map<String, String> = patterns.mapNotNull { (key, pattern) ->
            val name = withoutOptionality(key)
            val path = "$section.$name"
            if (isOptional(key) && resolver.dictionary.lookup(path) == null) null
            else name to resolver.updateLookupPath(path).generate(pattern).toStringLiteral()
        }.toMap()

        val security = securitySchemes.flatMap { if (it is CompositeSecurityScheme) it.schemes else listOf(it) }
        fun given(section: String, name: String): String? = resolver.dictionary.lookup("$section.$name")?.toStringLiteral()
        val securityHeaders = security.mapNotNull {
            when (it) {
                is BearerSecurityScheme -> "Authorization" to (given("header", "Authorization") ?: "Bearer ${UUID.randomUUID()}")
                is BasicAuthSecurityScheme -> "Authorization" to (given("header", "Authorization") ?: "Basic dXNlcjpwYXNzd29yZA==")
                is APIKeyInHeaderSecurityScheme -> it.name to (given("header", it.name) ?: UUID.randomUUID().toString())
                else -> null
            }
        }.toMap()
        val securityQuery = security.filterIsInstance<APIKeyInQueryParamSecurityScheme>()
            .associate { it.name to (given("query", it.name) ?: UUID.randomUUID().toString()) }

        val headers = values("header", headersPattern.pattern) + securityHeaders +
            (headersPattern.contentType?.takeIf { body != NoBodyPattern }?.let { mapOf("Content-Type" to it) } ?: emptyMap())
        var request = HttpRequest(
            method = method,
            path = httpPathPattern?.generate(resolver) ?: "/",
            headers = headers,
            body = if (body == NoBodyPattern) NoBodyValue else resolver.updateLookupPath("body").generate(body),
        )
        (values("query", httpQueryParamPattern.queryPatterns) + securityQuery).forEach { (name, value) -> request = request.updateQueryParam(name, value) }
        return request
    }
}

data class HttpResponsePattern(
    val status: Int,
    val headersPattern: HttpHeadersPattern = HttpHeadersPattern(),
    val body: Pattern = NoBodyPattern,
)
