// Stand-in for the maker's io.ralraro.reporter.commands library (send-report subcommand); written from its callers here.
// Posts a report JSON file to the report server named by RALRARO_REPORT_SERVER_URL (env var or system property).
package io.ralraro.reporter.commands

import picocli.CommandLine
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.Callable

@CommandLine.Command(name = "send-report", description = ["Sends a report JSON file to the report server"])
class SendReportCommand : Callable<Int> {
    @CommandLine.Option(names = ["--report-file"], description = ["Report JSON file (default: build/reports/ralraro/report.json)"])
    var reportFile: File = File("build/reports/ralraro/report.json")

    @CommandLine.Option(names = ["--server"], description = ["Report server URL (default: RALRARO_REPORT_SERVER_URL or http://localhost:9701)"])
    var server: String? = null

    override fun call(): Int {
        if (!reportFile.isFile) {
            System.err.println("Report file not found: ${reportFile.path}")
            return 1
        }
        val url = server ?: setting("RALRARO_REPORT_SERVER_URL") ?: "http://localhost:9701"
        return try {
            val response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("${url.trimEnd('/')}/reports"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofFile(reportFile.toPath())).build(),
                HttpResponse.BodyHandlers.ofString()
            )
            println(response.body())
            if (response.statusCode() in 200..299) 0 else 1
        } catch (e: Exception) {
            System.err.println("Could not send the report to $url: ${e.message ?: e.javaClass.simpleName}")
            1
        }
    }

    private fun setting(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() } ?: System.getenv(name)?.takeIf { it.isNotBlank() }
}
