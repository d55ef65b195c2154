// Stand-in for the maker's io.ralraro.test library (HTTP test client); written from its callers here.
// Sends real HTTP requests with java.net.http.
package io.ralraro.test

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.pattern.parsedValue
import java.io.Closeable
import java.net.URI
import java.net.URLEncoder
import java.time.Duration

interface TestExecutor {
    fun execute(request: HttpRequest): HttpResponse
}

class HttpClient(private val baseUrl: String, private val timeout: Long) : TestExecutor, Closeable {
    private val client = java.net.http.HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeout)).build()

    override fun execute(request: HttpRequest): HttpResponse {
        val query = request.queryParams.asValueMap().entries.joinToString("&") { (name, value) ->
            "${URLEncoder.encode(name, Charsets.UTF_8)}=${URLEncoder.encode(value, Charsets.UTF_8)}"
        }
        val url = baseUrl.trimEnd('/') + (request.path ?: "/") + (if (query.isEmpty()) "" else "?$query")
        val body = if (request.body == NoBodyValue) java.net.http.HttpRequest.BodyPublishers.noBody()
        else java.net.http.HttpRequest.BodyPublishers.ofString(request.body.toStringLiteral())
        val builder = java.net.http.HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofMillis(timeout))
            .method(request.method ?: "GET", body)
        request.headers.filterKeys { it.lowercase() !in restrictedHeaders }.forEach { (name, value) -> builder.header(name, value) }
        val response = client.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofString())
        return HttpResponse(
            status = response.statusCode(),
            headers = response.headers().map().filterKeys { it != ":status" }.mapValues { it.value.joinToString(",") },
            body = parsedValue(response.body()),
        )
    }

    override fun close() {}

    private companion object {
        val restrictedHeaders = setOf("host", "content-length", "connection", "expect", "upgrade")
    }
}
