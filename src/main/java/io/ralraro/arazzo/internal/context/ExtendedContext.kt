/*
 * Holds the values a workflow run can read and write as one JSON object, seeded under "inputs"
 * with the run's inputs. Reads resolve a path through the shared lookup. Writes leave this
 * instance untouched and return a copy carrying the updated object, so contexts handed out earlier
 * keep their values.
 */
package io.ralraro.arazzo.internal.context

import io.ralraro.arazzo.internal.action.ExecutionContext
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.action.StepAction
import io.ralraro.arazzo.internal.evaluation.values.ValueLookup
import io.ralraro.arazzo.internal.evaluation.ValueUpdater
import io.ralraro.arazzo.internal.execution.RunContext
import io.ralraro.arazzo.internal.execution.StepRecord
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

internal data class ExtendedContext(
    val base: RunContext,
    private val contextValue: JSONObjectValue = JSONObjectValue(mapOf("inputs" to JSONObjectValue(base.inputs)))
) {

    val baseName = base.name

    fun getValue(name: String): Value = valueLookup.lookup(contextValue, name)

    fun withValue(name: String, value: Value): ExtendedContext {
        // The updater's result must be a JSON object; any other kind of value throws here rather
        // than being stored.
        val updated = valueSetter.updateByPath(contextValue, name, value) as JSONObjectValue
        return copy(contextValue = updated)
    }

    // The recorded step is returned only when workflow, step and action all match.
    fun findMatchingStep(context: ExecutionContext, step: Step, action: StepAction? = null): StepRecord? {
        val record = base.stepRecord ?: return null
        if (record.workflowId != context.workflowId) return null
        if (record.stepId != step.stepId) return null
        // A null action matches only a record whose action name is also null.
        if (action?.name != record.actionName) return null
        return record
    }

    companion object {
        private val valueLookup = ValueLookup()
        private val valueSetter = ValueUpdater()
    }
}
