/*
 * Statically validates an Arazzo specification: it runs the spec-level checker, then walks every
 * workflow and every step in order, without calling any API. A single ValidationContext is
 * threaded through the walk, so outputs stored by one step are visible to all later steps. Because
 * the context is never reset, this also carries into later workflows. Each step picks a validator
 * by its type and runs all checks against the incoming context. Only after the checks does it
 * store its outputs. Results are merged and tagged with breadcrumbs for the spec, the workflow id
 * and the step id.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.action.ArazzoLoader
import io.ralraro.arazzo.internal.action.AsyncStep
import io.ralraro.arazzo.internal.action.ExecutionContext
import io.ralraro.arazzo.internal.action.HttpStep
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.execution.InputProvider
import io.ralraro.arazzo.internal.utils.mapAll
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import java.io.File

class ArazzoWorkflowRunner(private val source: ArazzoLoader, file: File? = null) {
    private val arazzoSpec = source.toWorkflowGroup()
    private val resolver = arazzoSpec.toResolver()
    private val context = ValidationContext(resolver)
    /**
     * The input file is the constructor argument where it is a file, else the ARAZZO_INPUT_FILE flag,
     * else a sibling of the spec; for a spec named shop.arazzo.yaml only the last extension is
     * dropped, giving shop.arazzo_input.json.
     */
    private val inputProvider = InputProvider.forSpec(source.file, file)

    fun run(): Result {
        // The spec-level result is only merged at the end, so a failing spec check does not stop
        // the workflows from being validated.
        val specResult = ArazzoSpecChecker(source, inputProvider).validate()

        // The final context is discarded; only the combined result, under the ARAZZO-SPEC
        // breadcrumb, is kept.
        val workflowResults = arazzoSpec.workflows
            .foldResults("ARAZZO-SPEC", initial = context) { ctx, workflow -> runWorkflow(workflow, ctx) }
            .second

        return Result.fromResults(listOf(specResult, workflowResults))
    }
    private fun runWorkflow(workflow: ExecutionContext, ctx: ValidationContext): Pair<ValidationContext, Result> {
        val inputPattern = JSONObjectPattern(mapOf("inputs" to workflow.inputs))
        // The workflow's resolver and its inputs pattern are layered onto the context inherited
        // from earlier workflows.
        val workflowContext = ctx + ValidationContext(workflow.resolver, inputPattern)
        return workflow.steps.foldResults(WORKFLOW_LABEL, workflow.workflowId, workflowContext) { c, step -> runStep(step, c) }
    }

    private fun runStep(step: Step, ctx: ValidationContext): Pair<ValidationContext, Result> {
        // Used as a value, this when must cover every Step subtype for the code to compile.
        val stepValidator = when (step) {
            is HttpStep -> HttpStepValidator(step)
            is AsyncStep -> OperationStepValidator(step)
        }
        // All seven checks see the same context, which does not yet hold this step's outputs but
        // knows the types of the step's own source; the step id breadcrumb is applied before STEP.
        val stepContext = runCatching { ctx + ValidationContext(step.resolver) }.getOrDefault(ctx)
        val stepResults = listOf(
            stepValidator::checkParameters,
            stepValidator::checkReceivedMessage,
            stepValidator::checkRequestBody,
            stepValidator::checkSuccessCriteria,
            stepValidator::checkOnSuccess,
            stepValidator::checkOnFailure,
            stepValidator::checkOutputs,
        ).mapAll { it(stepContext) }.let(Result::fromResults).breadCrumb(step.stepId).breadCrumb(STEP_LABEL)

        // If storing outputs throws, the check report becomes the ContractException message and
        // the original error is kept as its cause.
        return runCatching {
            stepValidator.storeOutputs(stepContext)
        }.map {
            it to stepResults
        }.getOrElse {
            throw ContractException(stepResults.reportString(), exceptionCause = it)
        }
    }

    // Threads the context through every item and gathers all results under a single breadcrumb
    private fun <T, U> List<T>.foldResults(label: String = "", workflowId: String = "", initial: U, fold: (U, T) -> Pair<U, Result>): Pair<U, Result> {
        // For items a and b, the accumulator from a feeds b, and the results are collected as [ra,
        // rb].
        val (u, results) = this.fold(initial to emptyList<Result>()) { (acc, results), item ->
            val (newAcc, newResult) = fold(acc, item)
            newAcc to (results + newResult)
        }

        // An empty list yields a plain Success with no breadcrumb.
        if (results.isEmpty()) return u to Result.Success()
        val result = Result.fromResults(results)
        // With label WORKFLOW and id checkout this gives WORKFLOW.checkout; a blank id gives just
        // the label, and a blank label adds no breadcrumb.
        val breadCrumb = if (workflowId.isBlank()) label else "$label.$workflowId"
        return when {
            breadCrumb.isBlank() -> u to result
            else -> u to result.breadCrumb(breadCrumb)
        }
    }
}
