/*
 * The `test` subcommand: runs one contract test per operation of an AsyncAPI spec against a Kafka
 * broker, prints each result and the summary, and exits non-zero when any test fails.
 */
package io.ralraro.kafka.internal.cli.commands

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.a.g.b_2
import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.async.core.internal.message.Message
import io.ralraro.core.RalraroConfig
import io.ralraro.kafka.application.RalraroKafkaCommand
import io.ralraro.kafka.config.KafkaExternalConfig
import io.ralraro.kafka.config.KafkaScenario
import io.ralraro.kafka.console.AnsiTestResultPrinter
import io.ralraro.kafka.internal.runner.KafkaTestRunner
import org.junit.jupiter.api.DynamicTest
import org.opentest4j.AssertionFailedError
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(name = "test", description = ["Run contract tests from an AsyncAPI spec against a Kafka broker"])
class KafkaTestCommand : Callable<Int> {
    @CommandLine.Parameters(index = "0", description = ["AsyncAPI spec file"])
    lateinit var specFile: File

    @CommandLine.Option(names = ["--broker"], description = ["Kafka bootstrap servers (default: \${DEFAULT-VALUE})"])
    var broker: String = "localhost:9092"

    @CommandLine.Option(names = ["--examples"], description = ["Directory of example JSON files whose requests are sent"])
    var examplesDir: File? = null

    @CommandLine.Option(names = ["--timeout"], description = ["Milliseconds to wait for each reply (default: \${DEFAULT-VALUE})"])
    var timeout: Long = 10000

    @CommandLine.Option(names = ["--verbose"], description = ["Print more detail"])
    var verbose: Boolean = false

    override fun call(): Int {
        RalraroKafkaCommand.configureLogger(verbose)
        // A file that fails to parse aborts the command before any test runs.
        val examples = examplesDir?.listFiles { file -> file.extension == "json" }.orEmpty().sortedBy { it.name }
            .map { ExternalisedExample.fromFile(it) }
        val loaded = b_2.c(specFile, ExecutionMode.TEST).bY()
        val resolver = loaded.cg()
        val specification = loaded.ch()
        val runner = KafkaTestRunner(ExecutionMode.TEST)
        // One scenario is built per exchange. Each scenario has its own producer and consumers,
        // while the resolver, runner and broker address are shared.
        val scenarios = specification.b(resolver).map { exchange ->
            // An example whose request goes to this exchange's topic replaces the spec's message
            val send = exchange.sendOperation()
            // The first matching example by file name wins, so a later example for the same topic
            // is ignored.
            val example = examples.firstOrNull { it.requestTopic == send.topic && it.request != null }
            // Only the send operation's message is replaced, and the reply is still checked
            // against the spec's reply operation.
            val tested = example?.let { exchange.copy(send.copy(message = Message(it.name, it.request!!)), exchange.replyOperation()) } ?: exchange
            KafkaScenario(exchange.name(), tested, resolver, verbose, RalraroConfig(), specification, runner,
                setOf(broker), setOf("kafka"), KafkaExternalConfig())
        }
        val tests = scenarios.map { scenario ->
            DynamicTest.dynamicTest(scenario.name) {
                // Throwing marks the test failed, with the result's report as the message.
                val result = scenario.test(timeout)
                if (!result.isSuccess()) throw AssertionFailedError(result.reportString())
            }
        }
        val printer = AnsiTestResultPrinter()
        // Scenarios are closed even when the run throws, which releases their Kafka clients.
        val summary = try { runner.run(tests, printer) } finally { scenarios.forEach { it.close() } }
        printer.printSummary(summary)
        // Any failed or aborted test gives exit code 1. Otherwise the code is 0, including when
        // the spec yields no exchanges.
        return if (summary.failedCount + summary.abortedCount > 0) 1 else 0
    }
}
