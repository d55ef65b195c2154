// Stand-in report server: receives a report JSON (POST /reports) and says what it received.
package servers

import com.fasterxml.jackson.databind.ObjectMapper

fun main() {
    val mapper = ObjectMapper()
    startServer("Report server", "RALRARO_REPORT_SERVER_PORT", 9701) { exchange ->
        if (exchange.requestMethod != "POST" || exchange.requestURI.path.trimEnd('/') != "/reports") {
            exchange.reply(404, """{"error":"POST a report JSON to /reports"}""")
            return@startServer
        }
        val body = exchange.requestBody.readBytes()
        val tree = runCatching { mapper.readTree(body) }.getOrNull()
        val message = when {
            tree == null -> "Received ${body.size} bytes that are not JSON"
            tree.isObject -> "Received a report of ${body.size} bytes with fields: ${tree.fieldNames().asSequence().joinToString(", ")}"
            tree.isArray -> "Received a report of ${body.size} bytes holding ${tree.size()} entries"
            else -> "Received a report of ${body.size} bytes: $tree"
        }
        println(message)
        exchange.reply(if (tree == null) 400 else 200, """{"message":${quote(message)}}""")
    }
}
