/*
 * Defines the root picocli command that groups the mock, test, license-fetch and report
 * subcommands, and offers a shared logger setup.
 */
package io.ralraro.kafka.application

import io.ralraro.core.log.CompositePrinter
import io.ralraro.core.log.ConsolePrinter
import io.ralraro.core.log.NonVerbose
import io.ralraro.core.log.Verbose
import io.ralraro.core.log.logger
import io.ralraro.kafka.internal.cli.commands.KafkaMockCommand
import io.ralraro.kafka.internal.cli.commands.KafkaTestCommand
import io.ralraro.kafka.internal.cli.commands.KafkaVersionProvider
import io.ralraro.license.core.cli.FetchLicenseCommand
import io.ralraro.reporter.commands.SendReportCommand
import picocli.CommandLine
import java.util.concurrent.Callable

/**
 * INHERIT scope passes the standard help and version options down to every subcommand; the version
 * text comes from KafkaVersionProvider.
 */
@CommandLine.Command(
    name = "ralraro-kafka",
    subcommands = [
        KafkaMockCommand::class,
        KafkaTestCommand::class,
        FetchLicenseCommand::class,
        SendReportCommand::class,
    ],
    mixinStandardHelpOptions = true,
    versionProvider = KafkaVersionProvider::class,
    scope = CommandLine.ScopeType.INHERIT,
)
class RalraroKafkaCommand : Callable<Int> {
    /**
     * Running the root command without a subcommand does nothing and returns exit code 0.
     */
    override fun call(): Int = 0

    companion object {
        /**
         * Replaces the global logger; both modes print through one ConsolePrinter and differ only
         * in verbosity.
         */
        fun configureLogger(verbose: Boolean) {
            logger = if (verbose) Verbose(CompositePrinter(listOf(ConsolePrinter))) else NonVerbose(CompositePrinter(listOf(ConsolePrinter)))
        }
    }
}
