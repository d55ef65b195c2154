/*
 * Models an action attached to a step and turns it into an ActionExecution. execute evaluates the
 * criteria against the step and params, then dispatches on actionType to goto, end or retry
 * handling. Goto and end are handled here, while retry is left to each implementing type.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.execution.ActionExecution
import io.ralraro.arazzo.internal.execution.ScheduleTarget
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException

sealed interface StepAction {
    val name: String
    val actionType: ActionType
    val stepId: String?
    val workflowId: String?
    val criteria: List<Criteria>

    // The action only applies when none of its criteria fail
    fun execute(context: ExecutionContext, step: Step, params: Map<String, Any?>): ActionExecution? {
        // The callback returns each Result unchanged, so results holds the raw outcome of each
        // criterion.
        val results = PlaceholderUtils.evaluateAll(criteria, step, params) { _: Criteria, result: Result -> result }
        if (results.any { result -> result is Result.Failure }) return null
        return when (actionType) {
            ActionType.GOTO -> executeGoto(context, step)
            ActionType.END -> executeEnd(context, step)
            ActionType.RETRY -> executeRetry(context, step)
        }
    }

    fun executeGoto(context: ExecutionContext, step: Step): ActionExecution {
        // A goto must name exactly one target: setting both throws here, and setting neither
        // throws below, each naming the action.
        if (stepId != null && workflowId != null) {
            throw ContractException("Cannot specify both workflowId and stepId in a goto action", name)
        }
        // The properties are copied into locals so that the null checks below can smart-cast them.
        val stepId = this.stepId
        val workflowId = this.workflowId
        if (stepId != null) {
            consoleLog("Skipping to step $stepId, by goto action $name")
            return ActionExecution.Target(ScheduleTarget.StepTarget(stepId))
        } else if (workflowId != null) {
            consoleLog("Skipping to workflow $workflowId, by goto action $name")
            return ActionExecution.Target(ScheduleTarget.WorkflowTarget(workflowId))
        } else {
            throw ContractException("Must specify either workflowId or stepId in a goto action", name)
        }
    }

    /**
     * The context is used only for the log message. The step is ignored, and the shared Finish object
     * is returned.
     */
    fun executeEnd(context: ExecutionContext, step: Step): ActionExecution {
        consoleLog("Skipping workflow ${context.workflowId}, by end action $name")
        return ActionExecution.Finish
    }

    /**
     * Implementing types supply retry behaviour, and unlike goto and end it may return null.
     */
    fun executeRetry(context: ExecutionContext, step: Step): ActionExecution?
}
