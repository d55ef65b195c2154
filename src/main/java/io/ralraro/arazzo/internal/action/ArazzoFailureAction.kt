/*
 * Models a failure action read from JSON properties and turns it into a retry execution aimed at a
 * step, at a workflow, or at neither.
 */
package io.ralraro.arazzo.internal.action

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.execution.ActionExecution
import io.ralraro.arazzo.internal.execution.ScheduleTarget
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException

data class ArazzoFailureAction(
    @JsonProperty("name") override val name: String,
    @JsonProperty("type") override val actionType: ActionType,
    @JsonProperty("stepId") override val stepId: String? = null,
    @JsonProperty("workflowId") override val workflowId: String? = null,
    @JsonProperty("criteria") override val criteria: List<Criteria> = emptyList(),
    @JsonProperty("retryLimit") val retryLimit: Int = 1,
    @JsonProperty("retryAfter") val retryAfter: Long = 0L,
) : StepAction {
    override fun executeRetry(context: ExecutionContext, step: Step): ActionExecution? {
        // Setting both targets is rejected before anything else, even when retryLimit is zero.
        if (stepId != null && workflowId != null) throw ContractException("Cannot specify both workflowId and stepId in a retry action", name)

        // Only a limit of exactly zero yields no execution; any other value, negatives included,
        // goes on to a retry.
        if (retryLimit == 0) return null

        consoleLog("Retrying step ${step.stepId}, by retry action $name")

        // stepId wins when present; with neither set, the target is null.
        val target = stepId?.let { ScheduleTarget.StepTarget(it) } ?: workflowId?.let { ScheduleTarget.WorkflowTarget(it) }
        return ActionExecution.Retry(this, retryAfter, retryLimit, target)
    }
}
