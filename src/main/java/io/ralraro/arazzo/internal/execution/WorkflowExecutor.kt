/*
 * Turns a list of workflow contexts into a lazy sequence of JUnit dynamic tests, where each pull
 * of the sequence schedules and builds the next test. generateTests seeds the pending deque with
 * the first workflow's first step, and nextTest always serves ready match tests first, then
 * skipped steps, then pending nodes. Running a step merges its output into the shared variables,
 * and outcomeOf picks whether to go next, finish, jump to a target or retry. Steps flagged
 * fork are forked onto a thread pool and tracked in runningFutures, so join steps and the end
 * of the sequence can wait for them.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.action.ExecutionContext
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.license.LicenseFeature
import io.ralraro.arazzo.internal.license.check
import io.ralraro.arazzo.internal.parser.models.JoinOption
import io.ralraro.core.Result
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.test.ResultAssert
import org.junit.jupiter.api.DynamicTest
import org.opentest4j.TestAbortedException
import java.io.Closeable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * variables is reassigned after every step and workflow finish, so later steps see the merged
 * values.
 */
class WorkflowExecutor(
    private val workflows: List<ExecutionContext>,
    private val sleeper: Sleeper = sleeper(),
    private var variables: DataContext = DataContext.fromMap(emptyMap()),
    private val options: ExecutionOptions
) {
    /**
     * Used to resolve workflow targets; with duplicate workflowIds, associateBy keeps the last
     * one.
     */
    private val workflowsByName = workflows.associateBy { it.workflowId }
    /**
     * The front is always taken next, and scheduleNext pushes to the front. enqueueTarget clears
     * the whole deque.
     */
    private val pendingNodes = ConcurrentLinkedDeque<ExecutionNode>()
    /**
     * Steps that will only be reported as skipped; they are drained before any pending node.
     */
    private val deferredNodes = ConcurrentLinkedDeque<ExecutionNode>()
    /**
     * Extra result-match tests, served before anything else.
     */
    private val readyTests = ConcurrentLinkedDeque<DynamicTest>()
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Keyed by stepId and removed on completion, so it holds only forks that are still running.
     */
    private val runningFutures = ConcurrentHashMap<String, CompletableFuture<*>>()

    fun generateTests(onResult: (StepOutcome, testName: String) -> Unit): Sequence<DynamicTest> {
        // first() throws if workflows is empty. The sequence ends when nextTest returns null.
        val first = workflows.first()
        val firstStep = first.steps.firstOrNull() ?: throw missingStepsError(first)
        pendingNodes.add(
            ExecutionNode(
                workflow = first,
                step = firstStep
            )
        )
        return generateSequence { nextTest(onResult) }
    }

    // ─── Scheduler ───────────────────────────────────────────────────────

    private fun executeStep(node: ExecutionNode, onResult: (StepOutcome, testName: String) -> Unit, name: String) {
        try {
            // On a rate-limit error the step is reported as a non-partial failure and scheduling
            // still moves on via Next, so later steps still get tests before this one fails.
            LicenseResolver.check(LicenseFeature.TEST)
        } catch (e: LicenseRateLimitExceededException) {
            consoleLog(e)
            val failedOutcome = node.failedOutcome("License limit exceeded", variables, false)
            onResult(failedOutcome, name)
            handleOutcome(node, ActionExecution.Next)
            throw AssertionError("License limit exceeded")
        }

        val outcome = runNode(node)
        onResult(outcome, name)
        // A match test is queued before scheduling, so it is served before the next step's test.
        queueMatchingResult(outcome, onResult)

        // Scheduling happens before the assertion, so a failing step still leaves the queues
        // updated for the following tests.
        when (val action = outcomeOf(outcome)) {
            is ActionExecution.Next -> scheduleNext(node)
            is ActionExecution.Finish -> finishWorkflow(node)
            is ActionExecution.Target -> scheduleTarget(node, action.target)
            is ActionExecution.Retry -> {
                scheduleRetry(node, action)
                // A retry aborts this test instead of failing it; the retried step appears as its
                // own test. With no retries left nothing is queued, and the step's result decides.
                if (action.remainingRetries != 0) throw TestAbortedException("Step ${node.step.stepId} will be retried")
            }
        }
        ResultAssert.assertThat(outcome.result).isSuccess()
    }

    private fun runAsync(node: ExecutionNode, onResult: (StepOutcome, testName: String) -> Unit, name: String): CompletableFuture<Unit> {
        val future: CompletableFuture<Unit> = CompletableFuture.supplyAsync({
            try {
                LicenseResolver.check(LicenseFeature.TEST)
            } catch (e: LicenseRateLimitExceededException) {
                consoleLog(e)
                val failedOutcome = node.failedOutcome("License limit exceeded", variables, false)
                onResult(failedOutcome, name)
                handleOutcome(node, ActionExecution.Next)
                throw AssertionError("License limit exceeded")
            }
            val outcome = runNode(node)
            onResult(outcome, name)
            queueMatchingResult(outcome, onResult)
            val action = outcomeOf(outcome)
            // The step after a forked one is already scheduled, so a plain success schedules nothing
            when (action) {
                is ActionExecution.Next -> ResultAssert.assertThat(outcome.result).isSuccess()
                else -> {
                    handleOutcome(node, action)
                    if (action is ActionExecution.Retry && action.remainingRetries != 0) throw TestAbortedException("Step ${node.step.stepId} will be retried")
                    ResultAssert.assertThat(outcome.result).isSuccess()
                }
            }
        }, executor)
        // If the future has already completed, whenComplete runs at once and removes the entry
        // straight away.
        runningFutures[node.step.stepId] = future
        future.whenComplete { _, _ -> runningFutures.remove(node.step.stepId) }
        // The next step is queued on the calling thread right away, so the sequence keeps going
        // without waiting for the fork.
        scheduleNext(node)
        return future
    }

    private fun handleOutcome(node: ExecutionNode, action: ActionExecution) {
        when (action) {
            is ActionExecution.Next -> scheduleNext(node)
            is ActionExecution.Finish -> finishWorkflow(node)
            is ActionExecution.Target -> scheduleTarget(node, action.target)
            is ActionExecution.Retry -> scheduleRetry(node, action)
        }
    }

    private fun scheduleNext(node: ExecutionNode) {
        // A retry-chain node does not queue its successor when the front pending node is already
        // from the same workflow.
        if (pendingNodes.isNotEmpty() && node.isPartOfRetry && pendingNodes.first().workflow == node.workflow) return

        // Example: with steps [a, b, c], finishing b queues c at the front; finishing c moves on
        // to the next workflow.
        nextAfter(node.workflow.steps, node.step)?.let {
            pendingNodes.addFirst(ExecutionNode(node.workflow, it))
            return
        }

        nextAfter(workflows, node.workflow)?.let {
            synchronized(this) { variables = node.workflow.finish(variables).let(variables::merge) }
            val firstStep = it.steps.firstOrNull() ?: throw missingStepsError(it)
            pendingNodes.addFirst(ExecutionNode(it, firstStep))
            return
        }

        synchronized(this) { variables = node.workflow.finish(variables).let(variables::merge) }
    }

    private fun finishWorkflow(node: ExecutionNode) {
        // Every remaining step of the workflow is reported as skipped
        var nextStep = nextAfter(
            node.workflow.steps,
            node.step
        )
        while (nextStep != null) {
            deferredNodes.add(
                ExecutionNode(
                    node.workflow,
                    nextStep
                )
            )
            nextStep = nextAfter(node.workflow.steps, nextStep)
        }
        // Queued retry-chain nodes of this workflow are dropped so the finished workflow does not
        // resume.
        pendingNodes.removeIf { queuedNode ->
            queuedNode.workflow == node.workflow && queuedNode.isPartOfRetry
        }

        // The workflow's finish output is merged into the shared variables.
        synchronized(this) { variables = node.workflow.finish(variables).let(variables::merge) }
    }

    private fun scheduleTarget(node: ExecutionNode, target: ScheduleTarget) {
        // Only items strictly between the current one and the target are reported as skipped.
        // Example: in steps [a, b, c, d], a targeting d defers b and c; a backward target defers
        // nothing.
        when (target) {
            is ScheduleTarget.StepTarget ->
                forEachUntil(
                    items = node.workflow.steps,
                    current = node.step,
                    stopAt = { it.stepId == target.stepId },
                    action = { deferredNodes.add(ExecutionNode(node.workflow, it)) }
                )

            is ScheduleTarget.WorkflowTarget ->
                forEachUntil(
                    items = workflows,
                    current = node.workflow,
                    stopAt = { it.workflowId == target.workflowId },
                    action = { workflow ->
                        workflow.steps.forEach { step -> deferredNodes.add(ExecutionNode(workflow, step)) }
                    }
                )
        }
        // The target then replaces everything pending.
        enqueueTarget(target, node.workflow)
    }

    private fun scheduleRetry(node: ExecutionNode, retry: ActionExecution.Retry) {
        // At zero retries left the workflow is finished and no further node is queued.
        if(retry.remainingRetries == 0) {
            consoleLog("Retry limit exceeded for ${node.workflow.workflowId} - ${node.step.stepId}")
            node.workflow.finish(variables)
            return
        }

        // The target clears pending, so the retried step added next runs after the target node.
        retry.retryTarget?.let { target: ScheduleTarget ->
            enqueueTarget(target, node.workflow, isPartOfRetry = true)
        }

        val retryStep = node.step.withAction(retry.retryAction)
        // retryCount feeds testName, so each attempt gets a distinct test name.
        pendingNodes.addLast(
            ExecutionNode(
                workflow = node.workflow,
                step = retryStep,
                retryCount = node.retryCount + 1,
            )
        )

        // The sleep blocks whichever thread ran the step, either the test thread or a pool worker.
        // Negative counts queue the retry without waiting.
        if (retry.remainingRetries >= 0) {
            consoleLog("Waiting ${retry.retryDelay}ms before retrying step ${node.step.stepId}")
            sleeper.sleep(retry.retryDelay)
        }
    }

    private fun enqueueTarget(
        target: ScheduleTarget,
        workflow: ExecutionContext,
        isPartOfRetry: Boolean = false
    ) {
        val node = when (target) {
            is ScheduleTarget.StepTarget -> {
                // An unknown stepId or workflowId throws the target's notFoundError, and a
                // workflow target starts at its first step.
                val step = workflow.steps.firstOrNull { it.stepId == target.stepId }
                    ?: throw target.notFoundError()
                ExecutionNode(workflow, step, isPartOfRetry = isPartOfRetry)
            }

            is ScheduleTarget.WorkflowTarget -> {
                val targetWorkflow = workflowsByName[target.workflowId]
                    ?: throw target.notFoundError()
                ExecutionNode(targetWorkflow, targetWorkflow.steps.firstOrNull() ?: throw missingStepsError(targetWorkflow), isPartOfRetry = isPartOfRetry)
            }
        }

        pendingNodes.clear()
        pendingNodes.add(node)
    }

    private fun runNode(node: ExecutionNode): StepOutcome {
        consoleDebug("Executing step ${node.step.stepId}, workflow ${node.workflow.workflowId}")
        // The workflow is prepared with the current variables before every step, not just the
        // first one.
        node.workflow.prepare(variables)
        return node.step.execute(node.workflow, variables).also { outcome ->
            synchronized(this) { variables = variables.merge(outcome.variables) }
        }
    }

    // ─── Test creation ───────────────────────────────────────────────────

    private fun nextTest(onResult: (StepOutcome, testName: String) -> Unit): DynamicTest? {
        // Ready match tests come first, then skipped steps, then pending nodes.
        readyTests.pollFirst()?.let { return it }
        deferredNodes.pollFirst()?.let {
            return createTest(it, onResult)
        }
        val node = pendingNodes.pollFirst() ?: run {
            // Once nothing is pending, every running fork is awaited before the sequence ends. The
            // join result is ignored here. What the forks queued meanwhile is served first; then the
            // sources close what the steps opened and the pool is shut down.
            awaitSteps()
            if (readyTests.isNotEmpty() || deferredNodes.isNotEmpty() || pendingNodes.isNotEmpty()) return nextTest(onResult)
            workflows.flatMap { it.steps }.forEach { (it.apiData as? Closeable)?.close() }; executor.shutdown(); return null
        }
        val name = testName(node)

        // A join step is put back with joinExecuted set, and then the method recurses, so that
        // after the wait the same step becomes an ordinary test.
        if (node.step.joinOption != null && !node.joinExecuted) {
            pendingNodes.addFirst(node.copy(joinExecuted = true))
            awaitJoin(node.step.joinOption!!, node, onResult, name)
            return nextTest(onResult)
        }

        return DynamicTest.dynamicTest(name) {
            // Forked steps abort their own test at once; their real result reaches the report only
            // through onResult.
            when (node.step.fork) {
                true -> {
                    logger.boundary()
                    logger.log("Forking ${node.step.stepId}...")
                    runAsync(node, onResult, name)
                    throw TestAbortedException("Forked $name, Please check HTML Report for accurate results")
                }
                else -> executeStep(node, onResult, name)
            }
        }
    }

    private fun awaitJoin(option: JoinOption, node: ExecutionNode, onResult: (StepOutcome, String) -> Unit, name: String) {
        logger.boundary()
        if(option.isEmpty()) {
            logger.log("Join step ${node.step.stepId} is empty, continuing with test execution")
            return
        }
        logger.log("Awaiting ${option.displayString} async tests by ${node.step.stepId}...")

        // The wait runs on a pool thread while get() blocks the caller until every awaited fork is
        // done.
        val joinResult = CompletableFuture.supplyAsync({
            awaitSteps(option.stepsToAwait)
        }, executor).get()

        // A failed join reports the step, marks the rest of the workflow as skipped and throws
        // from inside sequence generation.
        if (!joinResult.isSuccess) {
            onResult(node.failedResult("Async tests join failed: ${joinResult.message}", variables), name)
            finishWorkflow(node)
            throw AssertionError("Async tests join failed: ${joinResult.message}")
        }
        logger.log("Async tests completed, continuing with test execution")
    }

    // Without step ids, every running async step is awaited
    private fun awaitSteps(stepIds: List<String>? = null): JoinResult {
        val futures = when {
            // A step that already finished has left runningFutures, so naming it waits on nothing.
            stepIds.isNullOrEmpty() -> runningFutures.values
            else -> runningFutures.filterKeys(stepIds::contains).values
        }
        return runCatching {
            // join throws if any awaited future failed, and that failure's message becomes the
            // JoinResult message.
            CompletableFuture.allOf(*futures.toTypedArray()).join()
        }.map { JoinResult(true) }.getOrElse { JoinResult(false, it.message ?: exceptionCauseMessage(it)) }
    }

    private fun queueMatchingResult(outcome: StepOutcome, onResult: (StepOutcome, testName: String) -> Unit) {
        // This does nothing unless a result match is configured for exactly this workflowId and
        // stepId and it has a matcher.
        val match = options.resultMatch ?: return
        if (outcome.workflow.workflowId != match.workflowId || outcome.step.stepId != match.stepId) return
        val result = if (match.outputName == null) {
            // Without outputName the whole step result is matched; otherwise the execution of the
            // first action with that name is used.
            match.matcher?.match(outcome.result, match.expected) ?: return
        } else {
            val actionResult = outcome.actions.firstOrNull { it.action.name == match.outputName } ?: return
            match.matcher?.match(actionResult.execution, match.expected) ?: return
        }
        val name = match.describe(options.testPrefix)

        readyTests.add(
            DynamicTest.dynamicTest(name) {
                // The outcome is marked reported, with the matcher's result replacing the step's
                // own.
                onResult(outcome.copy(result = result, reported = true), name)
                ResultAssert.assertThat(result).isSuccess()
            }
        )
    }

    private fun createTest(node: ExecutionNode, onResult: (StepOutcome, testName: String) -> Unit): DynamicTest =
        DynamicTest.dynamicTest(testName(node)) {
            // Skipped steps are reported as partial failures and then aborted rather than failed.
            val message = "Step ${node.step.stepId} has been skipped"
            onResult(
                node.failedOutcome(message, variables),
                testName(node)
            )
            throw TestAbortedException(message)
        }

    private fun testName(node: ExecutionNode): String {
        val baseName = "${options.testPrefix} - ${node.workflow.workflowId} - ${node.step.stepId}"
        // Example: prefix P, workflow w, step s and retryCount 2 give "P - w - s [Retry 2]".
        return if (node.retryCount > 0) "$baseName [Retry ${node.retryCount}]" else baseName
    }

    // ─── Helpers ─────────────────────────────────────────────────────────

    private fun outcomeOf(outcome: StepOutcome): ActionExecution {
        // The first action with a non-null execution decides; otherwise success means Next and
        // failure means Finish.
        val baseOutcome = if (outcome.result is Result.Success) ActionExecution.Next else ActionExecution.Finish
        val scheduleExecution =  outcome.actions.firstNotNullOfOrNull { it.execution }
        return scheduleExecution ?: baseOutcome
    }

    private fun missingStepsError(workflow: ExecutionContext): ContractException =
        ContractException("Workflow ${workflow.workflowId} has no steps", breadCrumb = workflow.workflowId)

    /**
     * Equality covers every field, so nextAfter and removeIf match only identical nodes, and
     * joinExecuted changes through copy.
     */
    private data class ExecutionNode(
        val workflow: ExecutionContext,
        val step: Step,
        val retryCount: Int = 0,
        val isPartOfRetry: Boolean = false,
        val joinExecuted: Boolean = false
    ) {
        fun failedResult(message: String, variables: DataContext): StepOutcome = StepOutcome(workflow, step, Result.Failure(message), variables, variables)
        // Unlike failedResult, this sets isPartial from fail, which defaults to true.
        fun failedOutcome(message: String, variables: DataContext, fail: Boolean = true): StepOutcome = StepOutcome(workflow, step, Result.Failure(message, isPartial = fail), variables, variables)
    }

    /**
     * indexOf uses equality, so with duplicate items the first match decides; an absent or last
     * item gives null.
     */
    private fun <T> nextAfter(list: List<T>, item: T): T? =
        list.indexOf(item).takeIf { it >= 0 && it < list.lastIndex }?.let { list[it + 1] }

    private fun <T> forEachUntil(
        items: List<T>,
        current: T,
        stopAt: (T) -> Boolean,
        action: (T) -> Unit
    ) {
        val currentIndex = items.indexOf(current)
        val stopIndex = items.indexOfFirst(stopAt)
        // Nothing is visited when either index is missing or the stop comes at or before the
        // current item.
        if (currentIndex < 0 || stopIndex < 0 || currentIndex >= stopIndex) return
        items.subList(currentIndex + 1, stopIndex).forEach(action)
    }
}
