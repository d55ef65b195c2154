/*
 * Counts of one test run and the closing line printed for it.
 */
package io.ralraro.kafka.internal.testing.junit.reporting

data class TestExecutionSummary(
    val succeededCount: Long,
    val failedCount: Long,
    val abortedCount: Long,
) {
    val summaryText: String
        get() = "Tests run: ${succeededCount + failedCount + abortedCount}, $succeededCount passed, $failedCount failed, $abortedCount aborted"
}
