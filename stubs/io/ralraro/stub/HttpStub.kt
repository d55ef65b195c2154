// Stand-in for the maker's io.ralraro.stub library (HTTP stub server); written from its callers here.
// Serves the example expectations of each spec at that spec's base URL on a JDK HttpServer.
package io.ralraro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ralraro.arazzo.internal.mock.MockHookAdapter
import io.ralraro.core.Feature
import io.ralraro.core.HttpPathPattern
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.mock.ScenarioStub
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

class HttpExpectations(val byFeature: List<Pair<Feature, List<ScenarioStub>>>)

fun contractInfoToHttpExpectations(contractInfo: List<Pair<Feature, List<ScenarioStub>>>): HttpExpectations =
    HttpExpectations(contractInfo)

class HttpStub(
    private val features: List<Feature>,
    private val httpExpectations: HttpExpectations,
    private val specToBaseUrlMap: Map<String, String>,
    private val workflowMockHooks: List<MockHookAdapter> = emptyList(),
    private val ralraroConfigPath: String? = null,
    private val logger: (String) -> Unit = ::println,
) : Closeable {
    private class Expectation(val stub: ScenarioStub, val matchesPath: (String) -> Boolean)
    private class Mount(val basePath: String, val stubs: List<Expectation>)

    private val servers: List<HttpServer> = specToBaseUrlMap.entries
        .map { (specPath, baseUrl) -> URI.create(baseUrl) to Mount(URI.create(baseUrl).path.orEmpty().trimEnd('/'), expectationsFor(specPath)) }
        .groupBy({ (uri, _) -> (uri.host ?: "localhost") to portOf(uri) }, { it.second })
        .map { (address, mounts) -> start(address.first, address.second, mounts.sortedByDescending { it.basePath.length }) }

    fun printStartupMessage() {
        logger("Stub server is running on ${specToBaseUrlMap.values.distinct().joinToString(", ")}. Press Ctrl+C to stop.")
    }

    override fun close() {
        servers.forEach { it.stop(0) }
    }

    private fun expectationsFor(specPath: String): List<Expectation> {
        val canonical = File(specPath).canonicalPath
        val matching = httpExpectations.byFeature.filter { (feature, _) -> File(feature.path).canonicalPath == canonical }
        return matching.flatMap { (feature, stubs) -> stubs.map { expectation(feature, it) } }
    }

    /** A partial example answers every path of its operation: path parameters match by type, not by the example's value. */
    private fun expectation(feature: Feature, example: ScenarioStub): Expectation {
        val served = example.effective
        val examplePath = served.request.path?.let(::normalized) ?: return Expectation(served) { true }
        val scenario = feature.scenarios.takeIf { example.partial != null }?.firstOrNull {
            it.method.equals(served.request.method ?: it.method, ignoreCase = true) && it.httpRequestPattern.httpPathPattern?.matchesPath(examplePath, it.resolver) == true
        } ?: return Expectation(served) { path -> path == examplePath }
        val pathPattern = scenario.httpRequestPattern.httpPathPattern!!
        return Expectation(served) { path -> path == examplePath || pathPattern.matchesPath(path, scenario.resolver) }
    }

    private fun HttpPathPattern.matchesPath(path: String, resolver: Resolver): Boolean {
        val parts = path.split("/").filter { it.isNotEmpty() }
        return parts.size == pathSegmentPatterns.size && parts.zip(pathSegmentPatterns).all { (part, segment) ->
            runCatching { segment.pattern.matches(segment.pattern.parse(part, resolver), resolver).isSuccess() }.getOrDefault(false)
        }
    }

    private fun normalized(path: String): String = path.trimEnd('/').ifEmpty { "/" }

    private fun portOf(uri: URI): Int = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80

    private fun start(host: String, port: Int, mounts: List<Mount>): HttpServer {
        val server = HttpServer.create(InetSocketAddress(host, port), 0)
        server.createContext("/") { exchange -> exchange.use { answer(it, mounts) } }
        server.start()
        return server
    }

    private fun answer(exchange: HttpExchange, mounts: List<Mount>) {
        val fullPath = exchange.requestURI.path
        val mount = mounts.firstOrNull { fullPath == it.basePath || fullPath.startsWith(it.basePath + "/") }
        val path = mount?.let { fullPath.removePrefix(it.basePath).ifEmpty { "/" } } ?: fullPath
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
        val stub = mount?.stubs?.firstOrNull { expectation ->
            val request = expectation.stub.request
            (request.method == null || request.method.equals(exchange.requestMethod, ignoreCase = true)) &&
                expectation.matchesPath(normalized(path)) &&
                request.queryParams.asValueMap().all { (name, value) -> query[name] == value }
        }?.stub
        val request = "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestBody.readBytes().decodeToString()}".trim()
        if (stub == null) {
            logger("${exchange.requestMethod} $fullPath -> 404 (no matching example)")
            workflowMockHooks.forEach { it.onMockExchange("http", request, null) }
            val bytes = "No example matches ${exchange.requestMethod} $fullPath".toByteArray()
            exchange.sendResponseHeaders(404, bytes.size.toLong())
            exchange.responseBody.write(bytes)
            return
        }
        val response = stub.response
        val bytes = if (response.body == NoBodyValue) ByteArray(0) else response.body.toStringLiteral().toByteArray()
        response.headers.filterKeys { !it.equals("Content-Length", ignoreCase = true) }.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        logger("${exchange.requestMethod} $fullPath -> ${response.status}")
        workflowMockHooks.forEach { it.onMockExchange("http", request, "${response.status} ${bytes.decodeToString()}".trim()) }
    }
}
