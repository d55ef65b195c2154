/*
 * Prints JUnit test outcomes and the run summary to standard output, colouring each line with
 * Jansi ANSI codes by outcome: green for success, yellow for aborted, bright red for failure.
 */
package io.ralraro.kafka.console

import io.ralraro.kafka.internal.testing.junit.reporting.TestExecutionSummary
import io.ralraro.kafka.internal.testing.junit.reporting.TestResultFormatter
import io.ralraro.kafka.internal.testing.junit.reporting.TestResultPrinter
import org.fusesource.jansi.Ansi
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

class AnsiTestResultPrinter : TestResultPrinter {
    override fun printSummary(summary: TestExecutionSummary) {
        // Failures take precedence over aborts, so a summary with 1 failure and 2 aborts is
        // printed red, not yellow.
        val summaryOutput =
            if (summary.failedCount > 0) Ansi.ansi().fgBrightRed()
            else if (summary.abortedCount > 0) Ansi.ansi().fgYellow()
            else Ansi.ansi().fgGreen()

        println(summaryOutput.a(summary.summaryText).reset())
    }

    override fun printTestResult(identifier: TestIdentifier?, result: TestExecutionResult?) {
        // A null result, or any status not listed, prints uncoloured; reset() after the text keeps
        // the colour from leaking into later output.
        val output = when (result?.status) {
            TestExecutionResult.Status.SUCCESSFUL -> Ansi.ansi().fgGreen()
            TestExecutionResult.Status.ABORTED -> Ansi.ansi().fgYellow()
            TestExecutionResult.Status.FAILED -> Ansi.ansi().fgBrightRed()
            else -> Ansi.ansi()
        }

        println(output.a(TestResultFormatter.format(identifier, result)).reset())
    }

    override fun printLine(text: String) {
        println(text)
    }
}
