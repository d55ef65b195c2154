/*
 * Defines the shared behaviour of an Arazzo workflow step: implementations supply execute, while
 * run turns a step's raw result into a StepOutcome. run stores the result under the step's own id
 * and merges in the inputs. It then checks every success criterion, runs the matching branch of
 * actions and packs it all through buildOutcome. evaluateOutputs separately reads the step's
 * output expressions out of a data context.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.execution.CriteriaResult
import io.ralraro.arazzo.internal.execution.DataContext
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.expression.evaluation.ExpressionEvaluator
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.JoinOption
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.report.ActionResult
import io.ralraro.core.Dictionary
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue

sealed interface Step {
    companion object {
        /**
         * One evaluator instance is shared by every Step for resolving output expressions.
         */
        val expressionEvaluator = ExpressionEvaluator()
    }

    val description: String?
    val stepId: String
    val operationId: String?
    val operationPath: String?
    val workflowId: String?
    val requestBody: RequestBodyObject?
    val parameters: List<Parameter>
    /**
     * An empty list counts as success in run, because all() over no results is true.
     */
    val successCriteria: List<Criteria>
    val onSuccess: List<SuccessAction>
    val onFailure: List<FailureAction>
    val outputs: Map<String, ArazzoExpression>
    val apiData: ScenarioResolver<*, *>
    val timeout: Long?
    val fork: Boolean?
    val joinOption: JoinOption?
    val resolver: Resolver

    fun createDictionary(dataContext: DataContext): Dictionary
    fun withAction(action: StepAction): Step
    fun withActions(parameters: List<Parameter>, successActions: List<SuccessAction>, failureActions: List<FailureAction>): Step

    fun execute(context: ExecutionContext, inputs: DataContext): StepOutcome

    /**
     * Each output expression is stripped and evaluated against the whole context; one that fails
     * is logged and stored as NullValue, so a missing value never aborts the step, e.g. an output
     * named id whose source is absent becomes id: null.
     */
    fun evaluateOutputs(dataContext: DataContext): DataContext {
        val outputs = outputs.mapValues { (_, expression) -> runCatching { expressionEvaluator.evaluate(dataContext.asValue(), expression.strip()) }.getOrElse { consoleLog("Could not store step $stepId output, missing value: $expression, defaulting to null"); NullValue } }
        return DataContext(JSONObjectValue(outputs))
    }

    /**
     * The request and response payloads and times are passed straight to the outcome; this.stepId
     * keys the result in the context. Any throw from criteria, actions or outcome building is logged and turned into
     * a failed outcome that carries the original outputs without this step's result.
     */
    fun run(context: ExecutionContext, outputs: DataContext, inputs: DataContext, result: DataContext, requestPayload: String?, requestTime: Long?, responsePayload: String?, responseTime: Long?): StepOutcome {
        return runCatching {
            // The result is keyed by this step's id before merging, so criteria and actions can
            // refer to it alongside the inputs.
            val stepContext = outputs.withStepOutput(this.stepId, result.asValue())
            val dataContext = stepContext.merge(inputs)
            val results = findCriteriaResults(dataContext)
            val success = results.all(CriteriaResult::passed)
            val actionResults = collectActions(success, context, dataContext)
            // stepContext becomes the outcome's output builder while the merged dataContext
            // becomes its outputs.
            buildOutcome(context, if (success) Result.Success() else failureResult(Result.Failure("Criteria not met"), this), stepContext, requestPayload, requestTime, responsePayload, responseTime, actionResults, results, dataContext)
        }.getOrElse{ throwable -> consoleLog(exceptionCauseMessage(throwable)); buildOutcome(context, Result.Failure(exceptionCauseMessage(throwable)), outputs, requestPayload, requestTime, responsePayload, responseTime) }
    }

    /**
     * When outputs is null the outcome uses outputBuilder for both.
     */
    fun buildOutcome(context: ExecutionContext, result: Result, outputBuilder: DataContext, requestPayload: String? = null, requestTime: Long? = null, responsePayload: String? = null, responseTime: Long? = null, actionResults: List<ActionResult> = emptyList(), criteria: List<CriteriaResult> = emptyList(), outputs: DataContext? = null): StepOutcome {
        val outputs = outputs ?: outputBuilder
        return StepOutcome(context, this, result, outputs, outputBuilder, requestPayload, responsePayload, requestTime, responseTime, actionResults, criteria)
    }

    /**
     * The skipped branch is listed first as ActionResult entries with no execution, then the
     * executed branch, e.g. criteria met with 2 onFailure and 1 onSuccess actions gives 3 entries,
     * only the last one run.
     */
    fun collectActions(criteriaMet: Boolean, context: ExecutionContext, dataContext: DataContext): List<ActionResult> {
        val dataContextMap = dataContext.asMap()
        // Actions of the branch not taken are listed without being executed
        val (actions, results) = if (criteriaMet) {
            onFailure to runSuccessActions(context, dataContextMap)
        } else {
            onSuccess to runFailureActions(context, dataContextMap)
        }
        return actions.map { action -> ActionResult(action) } + results
    }

    /**
     * Each success criterion is evaluated against the merged context map and recorded with whether
     * it passed.
     */
    private fun findCriteriaResults(dataContext: DataContext): List<CriteriaResult> {
        return PlaceholderUtils.evaluateAll(successCriteria, this, dataContext.asMap()) { criteria, result -> CriteriaResult(criteria, result.isSuccess()) }
    }

    private fun runFailureActions(context: ExecutionContext, dataContextMap: Map<String, Any?>): List<ActionResult> {
        // An action whose execute returns null is recorded with a null execution and logged as
        // skipped.
        return onFailure.map { action -> ActionResult(action, action.execute(context, this, dataContextMap).also { if (it == null) consoleLog("Skipping failure action: ${action.name} because criteria not met") }, criteriaMet = true) }
    }

    private fun runSuccessActions(context: ExecutionContext, dataContextMap: Map<String, Any?>) = onSuccess.map { action -> ActionResult(action, action.execute(context, this, dataContextMap).also { if (it == null) consoleLog("Skipping success action: ${action.name} because criteria not met") }, criteriaMet = true) }

}
