// Stand-in for the maker's io.ralraro.license.core.cli library (fetch-license subcommand); written from its callers here.
// Asks the licence server named by RALRARO_LICENSE_SERVER_URL (env var or system property); it stores nothing it is given.
package io.ralraro.license.core.cli

import picocli.CommandLine
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.Callable

@CommandLine.Command(name = "fetch-license", description = ["Asks the licence server for a licence"])
class FetchLicenseCommand : Callable<Int> {
    @CommandLine.Option(names = ["--server"], description = ["Licence server URL (default: RALRARO_LICENSE_SERVER_URL or http://localhost:9700)"])
    var server: String? = null

    override fun call(): Int {
        val url = server ?: setting("RALRARO_LICENSE_SERVER_URL") ?: "http://localhost:9700"
        return try {
            val response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("${url.trimEnd('/')}/license")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString()
            )
            if (response.statusCode() in 200..299) {
                println(response.body())
                0
            } else {
                System.err.println("Licence refused by $url (HTTP ${response.statusCode()}): ${response.body()}")
                1
            }
        } catch (e: Exception) {
            System.err.println("Could not reach the licence server at $url: ${e.message ?: e.javaClass.simpleName}")
            1
        }
    }

    private fun setting(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() } ?: System.getenv(name)?.takeIf { it.isNotBlank() }
}
