/*
 * Rows of an Arazzo test report: one record per executed step, one coverage row per step of a
 * workflow, and the APIs the workflows call.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.action.StepAction
import io.ralraro.arazzo.internal.execution.ActionExecution
import io.ralraro.arazzo.internal.execution.TestResultStatus

internal data class TestResultRecord(
    val workflowId: String,
    val stepId: String,
    val result: TestResultStatus,
    val details: String = "",
)

internal data class CoverageRow(
    val workflowId: String,
    val stepId: String,
    val result: TestResultStatus,
    val coverage: Int,
)

internal data class ApiInformation(val specification: String, val operations: List<String>)

/** One success or failure action of a step: null execution when its branch was not taken or it did not apply. */
data class ActionResult(
    val action: StepAction,
    val execution: ActionExecution? = null,
    val criteriaMet: Boolean = false,
)
