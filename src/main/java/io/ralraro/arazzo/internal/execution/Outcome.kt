/*
 * Value types passed between running a step and choosing what runs next. A StepOutcome carries the
 * step's result, its data contexts, optional request and response payloads and times, and one
 * CriteriaResult per criterion checked. ActionExecution says where control goes next, and its
 * Target and Retry variants point at a ScheduleTarget, which is either a step or a workflow.
 * ResultMatch, ExecutionOptions, StepRecord and RunContext describe what a test run checks and
 * records. Sleeper puts a pause behind an interface; sleeper() blocks the current thread.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.action.ExecutionContext
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.action.StepAction
import io.ralraro.arazzo.internal.report.ActionResult
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException

/** What running a step gave: its result, the data it leaves for later steps and the actions it chose. */
data class StepOutcome(
    val workflow: ExecutionContext,
    val step: Step,
    val result: Result,
    val outputs: DataContext,
    val variables: DataContext,
    val requestPayload: String? = null,
    val responsePayload: String? = null,
    val requestTime: Long? = null,
    val responseTime: Long? = null,
    val actions: List<ActionResult> = emptyList(),
    val criteria: List<CriteriaResult> = emptyList(),
    val reported: Boolean = false,
)

data class CriteriaResult(val criteria: Criteria, val passed: Boolean)

/** Where a goto, retry or end sends the run next. */
sealed interface ActionExecution {
    data object Next : ActionExecution
    data object Finish : ActionExecution
    data class Target(val target: ScheduleTarget) : ActionExecution
    /**
     * remainingRetries is a count carried along with the chosen action and its delay; retryTarget
     * may be null.
     */
    data class Retry(val retryAction: StepAction, val retryDelay: Long, val remainingRetries: Int, val retryTarget: ScheduleTarget?) : ActionExecution
}

sealed interface ScheduleTarget {
    fun notFoundError(): ContractException

    data class StepTarget(val stepId: String) : ScheduleTarget {
        /**
         * The missing step id is passed as the exception's second argument, next to a message
         * naming it.
         */
        override fun notFoundError() = ContractException("Target step $stepId not found", stepId)
    }

    data class WorkflowTarget(val workflowId: String) : ScheduleTarget {
        /**
         * Same as StepTarget, but the id is a workflow id.
         */
        override fun notFoundError() = ContractException("Target workflow $workflowId not found", workflowId)
    }
}

data class JoinResult(val isSuccess: Boolean, val message: String? = null)

fun interface Sleeper {
    fun sleep(millis: Long)
}

fun sleeper(): Sleeper = Sleeper { Thread.sleep(it) }

/** A test that compares one step's result, or one of its actions' executions, with an expected value. */
data class ResultMatch(
    val workflowId: String,
    val stepId: String,
    val expected: Any?,
    val matcher: ResultMatcher? = null,
    val outputName: String? = null,
) {
    /**
     * For example, prefix "Arazzo", workflowId "wf", stepId "s1", outputName "id" and expected 200
     * give "Arazzo - wf - s1 - id matches 200"; with no outputName the " - id" part is left out.
     */
    fun describe(prefix: String): String = "$prefix - $workflowId - $stepId${outputName?.let { " - $it" }.orEmpty()} matches $expected"
}

fun interface ResultMatcher {
    fun match(actual: Any?, expected: Any?): Result
}

/**
 * Both fields have defaults, so ExecutionOptions() gives the prefix "Arazzo" and no ResultMatch.
 */
data class ExecutionOptions(val testPrefix: String = "Arazzo", val resultMatch: ResultMatch? = null)

enum class OutcomeKind { PASS, FAIL, SKIP }

data class StepRecord(val workflowId: String, val stepId: String, val actionName: String?, val kind: OutcomeKind)

/**
 * inputs defaults to an empty map and stepRecord to null.
 */
data class RunContext(val name: String, val inputs: Map<String, io.ralraro.core.value.Value> = emptyMap(), val stepRecord: StepRecord? = null)
