/*
 * Nodes of a workflow tree handed to the data wrappers: each carries an id and its data.
 */
package io.ralraro.arazzo.internal.dto

import io.ralraro.arazzo.internal.parser.models.WorkflowObject

interface NodeBase<T> {
    val id: String
    val data: T
}

data class DecisionNode<T>(override val id: String, override val data: T) : NodeBase<T>

data class WorkflowNode(override val id: String, override val data: WorkflowObject) : NodeBase<WorkflowObject>
