/*
 * The `mock` subcommand: starts the in-memory Kafka mock for the given AsyncAPI specs and keeps it
 * running until the process is stopped.
 */
package io.ralraro.kafka.internal.cli.commands

import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.kafka.mock.KafkaMock
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

@CommandLine.Command(name = "mock", description = ["Start an in-memory Kafka broker that answers as the AsyncAPI spec says"])
class KafkaMockCommand : Callable<Int> {
    @CommandLine.Parameters(arity = "1..*", description = ["AsyncAPI spec file(s)"])
    lateinit var specFiles: List<File>

    @CommandLine.Option(names = ["--examples"], description = ["Directory of example JSON files (request and reply)"])
    var examplesDir: File? = null

    @CommandLine.Option(names = ["--host"], description = ["Host the broker listens on (default: \${DEFAULT-VALUE})"])
    var host: String = "localhost"

    @CommandLine.Option(names = ["--port"], description = ["Port the broker listens on (default: \${DEFAULT-VALUE})"])
    var port: Int = 9092

    override fun call(): Int {
        // Only .json files are read, sorted by name so the order is stable. A missing or
        // unlistable directory gives an empty list, and a file that fails to parse throws before
        // the broker starts.
        val examples = examplesDir?.listFiles { file -> file.extension == "json" }.orEmpty().sortedBy { it.name }
            .map { ExternalisedExample.fromFile(it) }
        // Every spec file gets the same list of examples, and the broker listens on the single
        // given port.
        val mock = KafkaMock.startInMemoryBroker(host, listOf(port), specFiles.associateWith { examples })
        val stopped = CountDownLatch(1)
        // The JVM shutdown hook, run e.g. on Ctrl+C, stops the mock and then releases the wait
        // below.
        Runtime.getRuntime().addShutdownHook(Thread {
            mock.stop()
            stopped.countDown()
        })
        println("Kafka mock is running on $host:$port; press Ctrl+C to stop")
        // This blocks until the hook has run, so call returns only during shutdown.
        stopped.await()
        return 0
    }
}
