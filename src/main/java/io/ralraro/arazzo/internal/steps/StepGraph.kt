/*
 * Works out, for each workflow, which steps can run before each step's actions. Steps listed
 * earlier in the same workflow are predecessors by order. A breadth-first walk over goto and retry
 * targets adds the steps reachable by jumps, and those targets may lie in other workflows. During
 * the walk, steps are tracked as workflowId.stepId strings, but each StepParameter keeps only the
 * step-id part.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.StepObject
import io.ralraro.arazzo.internal.parser.models.WorkflowObject

/**
 * Builds a step graph from an Arazzo document by analyzing:
 *
 * - Sequential flow: previous step always executes before current (transitive)
 * - Explicit goto/retry: from onSuccess/onFailure actions
 */
class StepGraph(private val document: ArazzoObject) {

    /**
     * A map of workflow IDs to the entries of their steps. Each entry holds a step ID, the name of one of
     * that step's success or failure actions, and the IDs of the steps that precede it.
     */
    fun stepsByWorkflow(): Map<String, List<StepParameter>> = document.workflows.associate {
        it.workflowId to it.workflowSteps()
    }

    /**
     * Each step contributes one entry per action, so a step with no success or failure actions
     * contributes none.
     */
    private fun WorkflowObject.workflowSteps() = steps.flatMap { step -> step.stepLinks(this) }

    /** One entry per success and failure action, each with the full set of predecessor step IDs. */
    private fun StepObject.stepLinks(workflow: WorkflowObject): List<StepParameter> {
        val successActions = resolveSuccessActions(document)
        val failureActions = resolveFailureActions(document)
        // The workflow prefix is dropped here, so steps with the same ID in different workflows
        // collapse into one entry of the set.
        val predecessors = allPredecessors(workflow).map { it.splitStepRef() }.map { it.second }.toSet()
        val successLinks = successActions.map { StepParameter(stepId, it.name, predecessors) }
        val failureLinks = failureActions.map { StepParameter(stepId, it.name, predecessors) }
        return successLinks + failureLinks
    }

    /**
     * Compute all predecessor steps (transitive closure).
     */
    private fun StepObject.allPredecessors(workflow: WorkflowObject): Set<String> {
        val sequential = priorSteps(workflow)
        return sequential + transitiveClosure(workflow, sequential)
    }

    /**
     * Get sequential predecessors (sibling steps that come before this step in the same workflow).
     */
    private fun StepObject.priorSteps(workflow: WorkflowObject): Set<String> {
        // This is called only with the workflow that owns the step, so the index is found; with
        // duplicate step IDs the first match is used. For a step at index 2, the result is wf.s0
        // and wf.s1.
        val myIndex = workflow.steps.indexOfFirst { it.stepId == this.stepId }
        return workflow.steps.take(myIndex).map { "${workflow.workflowId}.${it.stepId}" }.toSet()
    }

    /** Compute transitive closure of predecessors via goto/retry targets. */
    private fun StepObject.transitiveClosure(workflow: WorkflowObject, seed: Set<String>): Set<String> {
        val predecessors = seed.toMutableSet()
        // The walk starts from this step itself. IDs already in the set are skipped, including
        // every seed step, so only jumps reached from this step onward are followed.
        val queue = mutableListOf(qualifiedStepId(workflow.workflowId))

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (current in predecessors) continue
            predecessors.add(current)

            val (wfId, sId) = current.splitStepRef()
            // A target naming an unknown workflow or step stays in the set but is not expanded.
            val step = findStep(wfId, sId) ?: continue
            queue.addAll(step.jumpTargets(wfId).filter { it !in predecessors })
        }

        return predecessors
    }

    /** Find jump targets (goto/retry) from this step's callback actions. */
    private fun StepObject.jumpTargets(workflowId: String): List<String> {
        // Actions of any other type, and jump actions without a step ID, yield no target; a target
        // without a workflow ID is taken to be in the current workflow.
        val jumpTypes = setOf("goto", "retry")
        return (resolveSuccessActions(document) + resolveFailureActions(document))
            .filter { it.actionType.value in jumpTypes }
            .mapNotNull { action -> action.stepId?.let { "${action.workflowId ?: workflowId}.$it" } }
    }

    private fun StepObject.qualifiedStepId(workflowId: String) = "$workflowId.$stepId"

    private fun findStep(workflowId: String, stepId: String): StepObject? {
        return document.workflows.find { it.workflowId == workflowId }?.steps?.find { it.stepId == stepId }
    }

    private fun String.splitStepRef(): Pair<String, String> {
        // Splits at the first dot only, so wf.a.b gives wf and a.b; a string with no dot fails the
        // require with IllegalArgumentException.
        val parts = this.split(".", limit = 2)
        require(parts.size == 2) { "Invalid qualified step ID format: $this" }
        return Pair(parts[0], parts[1])
    }
}
