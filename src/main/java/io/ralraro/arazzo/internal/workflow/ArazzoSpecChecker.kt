/*
 * Runs structural checks over a loaded Arazzo spec and gathers every failure into one Result under
 * ARAZZO-SPEC, without stopping at the first. validate checks workflow ids for duplicates, then
 * passes each workflow through checkWorkflow under its own breadcrumb. checkWorkflow adds
 * duplicate step ids, the inputs-file check, dependsOn entries naming no workflow, and success or
 * failure actions whose target workflow or step does not exist.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.action.ArazzoLoader
import io.ralraro.arazzo.internal.execution.InputProvider
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.core.Resolver
import io.ralraro.core.Result

/** Spec-wide checks: unique ids, existing goto / retry / dependsOn targets, and the inputs file against each workflow's inputs. */
class ArazzoSpecChecker(private val source: ArazzoLoader, private val inputProvider: InputProvider) {
    private val spec = source.spec

    fun validate(): Result = Result.fromResults(
        listOf(duplicates("workflowId", spec.workflows.map { it.workflowId })) +
            spec.workflows.map { workflow -> checkWorkflow(workflow).breadCrumb("$WORKFLOW_LABEL.${workflow.workflowId}") }
    ).breadCrumb("ARAZZO-SPEC")

    private fun checkWorkflow(workflow: WorkflowObject): Result {
        val workflowIds = spec.workflows.map { it.workflowId }.toSet()
        // Each dependsOn entry that is not a workflow id in the spec becomes its own failure; a
        // null dependsOn counts as empty.
        val dependsOn = workflow.dependsOn.orEmpty().filter { it !in workflowIds }
            .map { Result.Failure("Depends on unknown workflow $it", breadCrumb = "DEPENDS-ON") }
        val targets = workflow.steps.flatMap { step ->
            (step.resolveSuccessActions(spec).map { Triple("ON-SUCCESS", it.name, it.stepId to it.workflowId) } +
                step.resolveFailureActions(spec).map { Triple("ON-FAILURE", it.name, it.stepId to it.workflowId) })
                .mapNotNull { (label, name, target) ->
                    val (stepId, workflowId) = target
                    // A null workflowId means the action points into the current workflow, so the
                    // step search below then runs over this workflow's steps.
                    val targetWorkflow = spec.workflows.firstOrNull { it.workflowId == (workflowId ?: workflow.workflowId) }
                    when {
                        workflowId != null && targetWorkflow == null -> "unknown workflow $workflowId"
                        // The `!= false` test also fires when targetWorkflow is null. For example,
                        // stepId s9 in a workflow without it gives "Action x targets unknown step
                        // s9".
                        stepId != null && targetWorkflow?.steps?.none { it.stepId == stepId } != false -> "unknown step $stepId"
                        else -> null
                    }?.let { Result.Failure("Action $name targets $it").breadCrumb("$label.$name").breadCrumb(step.stepId).breadCrumb(STEP_LABEL) }
                }
        }
        return Result.fromResults(listOf(duplicates("stepId", workflow.steps.map { it.stepId }), checkInputs(workflow)) + dependsOn + targets)
    }

    /** Inputs given for the workflow in the inputs file must fit its inputs schema. */
    private fun checkInputs(workflow: WorkflowObject): Result {
        // When the inputs file has nothing for this workflow, or the workflow has no inputs
        // schema, there is nothing to check and the result is a success.
        val inputs = inputProvider.inputsFor(workflow.workflowId) ?: return Result.Success()
        val pattern = workflow.inputSchemaToRalraroPattern() ?: return Result.Success()
        // Component input schemas become named patterns, so references inside the inputs schema
        // can resolve.
        val resolver = Resolver(newPatterns = spec.components?.inputToRalraroPattern().orEmpty())
        return pattern.matches(inputs, resolver).breadCrumb("INPUTS")
    }

    /**
     * Counts each id and reports each repeated id once. For example, [a, b, a] gives a single
     * "Duplicate stepId a".
     */
    private fun duplicates(label: String, ids: List<String>): Result =
        ids.groupingBy { it }.eachCount().filter { it.value > 1 }.keys
            .map { Result.Failure("Duplicate $label $it") }.let(Result::fromResults)
}
