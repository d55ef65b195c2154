/*
 * Applies a success-criteria decision node to an Arazzo document. It returns a copy of the
 * document in which one step's criteria are replaced.
 */
package io.ralraro.arazzo.internal.wrapper

import io.ralraro.arazzo.internal.dto.DecisionNode
import io.ralraro.arazzo.internal.dto.NodeBase
import io.ralraro.arazzo.internal.parser.models.ArazzoObject

data class SuccessCriteriaDataWrapper(
    val node: DecisionNode<SuccessCriteriaPathData>
) : DataWrapper {
    override val base: NodeBase<SuccessCriteriaPathData>
        get() = node

    override fun transform(arazzo: ArazzoObject): ArazzoObject {
        return arazzo.copy(workflows = arazzo.workflows.map { workflow ->
            if (workflow.workflowId != node.data.parent) return@map workflow
            workflow.copy(steps = workflow.steps.map { step ->
                if (step.stepId != node.data.stepParent) return@map step
                step.copy(criteria = node.data.criteria)
            })
        })
    }
}
