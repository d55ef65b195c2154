/*
 * Runs Kafka contract tests as JUnit dynamic tests on the JUnit Platform launcher, passing each
 * finished test to a printer and returning the counts.
 */
package io.ralraro.kafka.internal.runner

import io.ralraro.async.core.ExecutionMode
import io.ralraro.kafka.internal.testing.junit.reporting.TestExecutionSummary
import io.ralraro.kafka.internal.testing.junit.reporting.TestResultPrinter
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory

class KafkaTestRunner(val executionMode: ExecutionMode) {
    fun run(tests: List<DynamicTest>, printer: TestResultPrinter): TestExecutionSummary {
        // One counter per TestExecutionResult.Status, indexed by ordinal: SUCCESSFUL, ABORTED,
        // FAILED.
        val counts = LongArray(3)
        val listener = object : TestExecutionListener {
            override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
                // The engine, the class and the factory also report finishing, but only tests are
                // counted and printed.
                if (!testIdentifier.isTest) return
                counts[testExecutionResult.status.ordinal]++
                printer.printTestResult(testIdentifier, testExecutionResult)
            }
        }
        // The launcher creates DynamicTests itself, and its factory takes no arguments, so the
        // tests are passed through this static field; two runs must therefore not overlap.
        DynamicTests.pending = tests
        try {
            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(DynamicTests::class.java))
                .build()
            LauncherFactory.create().execute(request, listener)
        } finally {
            // The field is cleared even when the launcher throws, so a later discovery of the
            // class finds no tests.
            DynamicTests.pending = emptyList()
        }
        // Destructuring follows the enum order, which gives succeeded, aborted, failed.
        val (succeeded, aborted, failed) = TestExecutionResult.Status.entries.map { counts[it.ordinal] }
        return TestExecutionSummary(succeededCount = succeeded, failedCount = failed, abortedCount = aborted)
    }

    // The launcher discovers this class; its factory hands over the tests given to run
    class DynamicTests {
        @TestFactory
        fun tests(): List<DynamicTest> = pending

        companion object {
            /**
             * Volatile, so the factory sees the list on whichever thread the launcher runs it.
             */
            @Volatile
            var pending: List<DynamicTest> = emptyList()
        }
    }
}
