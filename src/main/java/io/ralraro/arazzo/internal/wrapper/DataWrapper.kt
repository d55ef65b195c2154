/*
 * A node that knows how to apply itself to an Arazzo document, and the data of a success-criteria
 * decision: the workflow (parent) and step (stepParent) whose criteria it replaces.
 */
package io.ralraro.arazzo.internal.wrapper

import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.dto.NodeBase
import io.ralraro.arazzo.internal.parser.models.ArazzoObject

interface DataWrapper {
    val base: NodeBase<*>
    fun transform(arazzo: ArazzoObject): ArazzoObject
}

data class SuccessCriteriaPathData(val parent: String, val stepParent: String, val criteria: List<Criteria>)
