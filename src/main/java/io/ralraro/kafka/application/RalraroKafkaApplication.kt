/*
 * Entry point for the ralraro-kafka command line: it sets picocli's usage width, forwards JUL
 * logs, may install an uncaught exception handler, prints a version banner, then runs the given
 * subcommand and exits with its code.
 */
package io.ralraro.kafka.application

import io.ralraro.async.ralraro.kafka.JULForwarder
import io.ralraro.core.utilities.SystemExit
import io.ralraro.core.utilities.UncaughtExceptionHandler
import picocli.CommandLine

class RalraroKafkaApplication {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            configureUsageWidth()
            forwardJulLogs()

            // The handler is installed unless RALRARO_DEBUG_MODE is exactly "true", so in debug
            // mode uncaught exceptions keep the JVM's default handling.
            if (System.getenv("RALRARO_DEBUG_MODE") != "true") {
                Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())
            }

            val commandLine = CommandLine(RalraroKafkaCommand())
            // The version banner is skipped when the version itself was asked for
            val shouldPrintStartupBanner = args.none { arg -> arg == "-V" || arg == "--version" }

            if (shouldPrintStartupBanner) {
                commandLine.printVersionHelp(System.out)
                println()
            }

            // With no arguments, the banner is followed by usage text and main returns without
            // calling SystemExit.
            if (args.isEmpty()) {
                commandLine.usage(System.out)
                return
            }

            SystemExit.exitWith(commandLine.execute(*args))
        }

        private fun configureUsageWidth() {
            System.setProperty("picocli.usage.width", "auto")
        }

        private fun forwardJulLogs() {
            JULForwarder.forward()
        }
    }
}
