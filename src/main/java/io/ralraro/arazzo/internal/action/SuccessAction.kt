/*
 * Models an onSuccess action as read from JSON through Jackson field names, and rejects any
 * attempt to retry from it.
 */
package io.ralraro.arazzo.internal.action

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.execution.ActionExecution
import io.ralraro.core.pattern.ContractException

/**
 * stepId, workflowId and criteria are optional and default to null, null and an empty list.
 */
data class SuccessAction(
    @field:JsonProperty("name") override val name: String,
    @field:JsonProperty("type") override val actionType: ActionType,
    @field:JsonProperty("stepId") override val stepId: String? = null,
    @field:JsonProperty("workflowId") override val workflowId: String? = null,
    @field:JsonProperty("criteria") override val criteria: List<Criteria> = emptyList()
) : StepAction {
    /**
     * Always throws a ContractException naming this action, so a success action can never lead to
     * a retry.
     */
    override fun executeRetry(context: ExecutionContext, step: Step): ActionExecution? {
        throw ContractException("Retrying is not valid on SuccessAction", name)
    }

    /**
     * The action type is printed under the key type, matching its JSON name.
     */
    override fun toString(): String {
        return "ArazzoSuccessAction(name=$name, type=$actionType, stepId=$stepId, workflowId=$workflowId, criteria=$criteria)"
    }
}
