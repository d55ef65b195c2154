/*
 * Wraps a workflow node so that its WorkflowObject can be added to an Arazzo document.
 */
package io.ralraro.arazzo.internal.wrapper

import io.ralraro.arazzo.internal.dto.NodeBase
import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.WorkflowObject

data class WorkflowDataWrapper(val node: WorkflowNode) : DataWrapper {
    override val base: NodeBase<WorkflowObject>
        get() = node

    override fun transform(arazzo: ArazzoObject): ArazzoObject {
        // This appends and does not replace: nothing checks for an existing workflowId, so a
        // duplicate id leaves two entries.
        return arazzo.copy(workflows = arazzo.workflows + node.data)
    }
}
