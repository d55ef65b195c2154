/*
 * Holds the inputs for an Arazzo test report and, as soon as an instance is built, sends coverage
 * figures to each registered hook: per-workflow values first, then the overall percentage.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.action.ArazzoLoader
import io.ralraro.arazzo.internal.action.WorkflowGroup
import io.ralraro.arazzo.internal.execution.TestResultStatus
import kotlin.math.roundToInt

internal data class ArazzoReportInput(
    val specification: ArazzoLoader,
    val feature: WorkflowGroup,
    val configFilePath: String,
    val testResultRecords: List<TestResultRecord>,
    val coverageRows: List<CoverageRow>,
    val testStartTime: Long,
    val testEndTime: Long,
    val statistics: ArazzoResultStatistics,
    val allApisInformation: List<ApiInformation>,
    val hooks: List<WorkFlowTestHook> = emptyList(),
) {
    /**
     * Runs on construction, so creating the object notifies the hooks; when several rows share a
     * workflow id, only the first row's coverage is sent.
     */
    init {
        // Report coverage once per workflow, then the overall coverage
        hooks.onEachListener { hook ->
            coverageRows.distinctBy { it.workflowId }.forEach { hook.onWorkflowCoverage(it.workflowId, it.coverage) }
        }
        hooks.onEachListener { hook ->
            hook.onFinalCoverage(calculateCoveragePercent())
        }
    }

    /**
     * Counts every row that is not SKIPPED as covered; the integer division truncates before
     * rounding, so 2 of 3 covered gives 200 / 3 = 66.
     */
    fun calculateCoveragePercent(): Int {
        if (statistics.totalStepsCount == 0) return 0
        val total = coverageRows.size
        val covered = coverageRows.count { it.result != TestResultStatus.SKIPPED }
        return (covered * 100 / total).toDouble().roundToInt()
    }
}
