// Stand-in for the maker's io.ralraro.stub library (HTTP stub server); written from its callers here.
// Serves the example expectations of each spec at that spec's base URL on a JDK HttpServer.
package io.ralraro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ralraro.core.Feature
import io.ralraro.core.NoBodyValue
import io.ralraro.mock.ScenarioStub
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

class HttpExpectations(val byFeature: List<Pair<Feature, List<ScenarioStub>>>)

fun contractInfoToHttpExpectations(contractInfo: List<Pair<Feature, List<ScenarioStub>>>): HttpExpectations =
    HttpExpectations(contractInfo.map { (feature, stubs) -> feature to stubs.map { it.effective } })

class HttpStub(
    private val features: List<Feature>,
    private val httpExpectations: HttpExpectations,
    private val specToBaseUrlMap: Map<String, String>,
    private val workflowMockHooks: List<Any> = emptyList(),
    private val ralraroConfigPath: String? = null,
    private val logger: (String) -> Unit = ::println,
) : Closeable {
    private class Mount(val basePath: String, val stubs: List<ScenarioStub>)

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

    private fun expectationsFor(specPath: String): List<ScenarioStub> {
        val canonical = File(specPath).canonicalPath
        val matching = httpExpectations.byFeature.filter { (feature, _) -> File(feature.path).canonicalPath == canonical }
        return matching.flatMap { it.second }
    }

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
        val stub = mount?.stubs?.firstOrNull { stub ->
            val request = stub.request
            (request.method == null || request.method.equals(exchange.requestMethod, ignoreCase = true)) &&
                (request.path == null || request.path.trimEnd('/').ifEmpty { "/" } == path.trimEnd('/').ifEmpty { "/" }) &&
                request.queryParams.asValueMap().all { (name, value) -> query[name] == value }
        }
        if (stub == null) {
            logger("${exchange.requestMethod} $fullPath -> 404 (no matching example)")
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
    }
}
