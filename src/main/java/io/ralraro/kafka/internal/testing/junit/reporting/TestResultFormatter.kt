/*
 * Turns one finished test into the text printed for it: its name and status, and for a failed or
 * aborted test the reason it gives.
 */
package io.ralraro.kafka.internal.testing.junit.reporting

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

object TestResultFormatter {
    fun format(identifier: TestIdentifier?, result: TestExecutionResult?): String {
        val name = identifier?.displayName ?: "Unnamed test"
        val reason = result?.throwable?.orElse(null)?.let { it.message ?: it.toString() }
        return when (result?.status) {
            TestExecutionResult.Status.SUCCESSFUL -> "$name has SUCCEEDED"
            TestExecutionResult.Status.ABORTED -> "$name was ABORTED" + (reason?.let { "\n$it" } ?: "")
            TestExecutionResult.Status.FAILED -> "$name has FAILED" + (reason?.let { "\n$it" } ?: "")
            null -> name
        }
    }
}
