/*
 * Step and workflow counts from a run, including missed and partially missed ones.
 */
package io.ralraro.arazzo.internal.report

internal data class ArazzoResultStatistics(
    val totalStepsCount: Int,
    val missedStepsCount: Int,
    val totalWorkflows: Int,
    val missedWorkflowsCount: Int,
    val partiallyMissedWorkflowsCount: Int
)
