// Stand-in licence server: it issues no licence and refuses every request.
package servers

fun main() {
    startServer("Licence server (always refuses)", "RALRARO_LICENSE_SERVER_PORT", 9700) { exchange ->
        println("Refused ${exchange.requestMethod} ${exchange.requestURI}")
        exchange.reply(403, """{"error":"No licence is issued by this server"}""")
    }
}
