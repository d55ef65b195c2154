// Stand-in servers used in place of outside services (licence, report, Pub/Sub); shared helpers.
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

internal fun setting(name: String, default: String): String =
    System.getProperty(name)?.takeIf { it.isNotBlank() } ?: System.getenv(name)?.takeIf { it.isNotBlank() } ?: default

/** Binds on the host/port settings (default localhost) and serves every path with [handle]. */
internal fun startServer(name: String, portSetting: String, defaultPort: Int, handle: (HttpExchange) -> Unit): HttpServer {
    val host = setting("RALRARO_STANDIN_HOST", "localhost")
    val port = setting(portSetting, defaultPort.toString()).toInt()
    val server = HttpServer.create(InetSocketAddress(host, port), 0)
    server.createContext("/") { exchange ->
        exchange.use {
            try {
                handle(it)
            } catch (e: Exception) {
                it.reply(500, """{"error":${quote(e.message ?: e.javaClass.simpleName)}}""")
            }
        }
    }
    server.executor = java.util.concurrent.Executors.newCachedThreadPool()
    server.start()
    println("$name listening on http://$host:${server.address.port}")
    return server
}

internal fun HttpExchange.reply(status: Int, json: String) {
    val bytes = json.toByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.write(bytes)
}

internal fun quote(text: String): String =
    "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
