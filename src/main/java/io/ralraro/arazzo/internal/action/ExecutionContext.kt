/*
 * Holds one workflow's definition and brackets its run. prepare is called before the steps and
 * throws if a workflow it depends on has no entry in the shared variables. finish is called after
 * them and evaluates the outputs. finish returns a new DataContext that holds only this workflow's
 * outputs, so any merging with the variables is left to the caller.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.execution.DataContext
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue

/** One runnable workflow: its input pattern, its steps and the workflow-level actions and outputs. */
data class ExecutionContext(
    val workflowId: String,
    val summary: String? = null,
    val description: String? = null,
    val inputs: Pattern = AnyValuePattern,
    val dependsOn: List<String> = emptyList(),
    val steps: List<Step> = emptyList(),
    val successActions: List<SuccessAction> = emptyList(),
    val failureActions: List<FailureAction> = emptyList(),
    val parameterObjects: List<Parameter> = emptyList(),
    val outputs: Map<String, ArazzoExpression> = emptyMap(),
    val resolver: Resolver = Resolver(),
) {
    /** A workflow runs only after the workflows it depends on have finished and stored their outputs. */
    fun prepare(variables: DataContext) {
        // Reads the top-level workflows object. If it is missing or not an object, nothing counts
        // as finished, so any dependency fails. A workflow counts as finished once its key exists,
        // whatever that key holds.
        val finished = (variables.asValue().jsonObject["workflows"] as? JSONObjectValue)?.jsonObject.orEmpty()
        // Example: dependsOn [a, b] with only a stored gives missing [b].
        val missing = dependsOn.filter { it !in finished }
        if (missing.isNotEmpty()) throw ContractException("Workflow $workflowId depends on ${missing.joinToString()} which did not finish", workflowId)
    }

    /** The workflow outputs, evaluated against the variables, stored under workflows.<workflowId>.outputs. */
    fun finish(variables: DataContext): DataContext {
        // Each output is evaluated on its own. One that fails becomes NullValue with a log line
        // and does not stop the others.
        val values = outputs.mapValues { (name, expression) ->
            runCatching { Step.expressionEvaluator.evaluate(variables.asValue(), expression.strip()) }
                .getOrElse { consoleLog("Could not store workflow $workflowId output $name, missing value: $expression, defaulting to null"); NullValue }
        }
        // Example: workflow w1 with output id gives {workflows: {w1: {outputs: {id: …}}}}. The
        // variables passed in are not copied into it.
        return DataContext(JSONObjectValue(mapOf("workflows" to JSONObjectValue(mapOf(workflowId to JSONObjectValue(mapOf("outputs" to JSONObjectValue(values))))))))
    }
}
