/*
 * Receives each finished test and the run summary of a Kafka contract test run.
 */
package io.ralraro.kafka.internal.testing.junit.reporting

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

interface TestResultPrinter {
    fun printSummary(summary: TestExecutionSummary)
    fun printTestResult(identifier: TestIdentifier?, result: TestExecutionResult?)
    fun printLine(text: String)
}
