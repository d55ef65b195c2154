/*
 * Pairs a workflow name with its patterns, keyed by string, with read-only accessors for both.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.core.pattern.Pattern

internal data class ExtrapolatedWorkflow(val name: String, val pattern: Map<String, Pattern>) {
    fun getWorkflowName(): String {
        return name
    }

    fun getPatternMap(): Map<String, Pattern> {
        return pattern
    }
}
