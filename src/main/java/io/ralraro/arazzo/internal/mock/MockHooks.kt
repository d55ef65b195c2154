/*
 * Hooks the HTTP stub and the Kafka broker call for each exchange they serve. ScenarioMockHook logs
 * it; StubMockHook hands it to the caller's WorkFlowMockHooks; ContractMockHook is one of those
 * hooks and names the workflow steps that use the protocol of the exchange.
 */
package io.ralraro.arazzo.internal.mock

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.action.AsyncStep
import io.ralraro.arazzo.internal.action.HttpStep
import io.ralraro.arazzo.internal.action.WorkflowGroup
import io.ralraro.core.log.consoleLog

interface MockHookAdapter {
    fun onMockExchange(protocol: String, request: String, response: String?)
}

internal class ScenarioMockHook : MockHookAdapter {
    override fun onMockExchange(protocol: String, request: String, response: String?) {
        consoleLog("[$protocol mock] received: $request")
        consoleLog("[$protocol mock] answered: ${response ?: "(no answer)"}")
    }
}

internal class StubMockHook(private val workflowSpec: WorkflowGroup, private val hooks: List<WorkFlowMockHook>) : MockHookAdapter {
    override fun onMockExchange(protocol: String, request: String, response: String?) {
        hooks.onEachListener { it.onRequest(protocol, request, response) }
    }
}

internal class ContractMockHook(private val workflowSpec: WorkflowGroup, private val hooks: List<WorkFlowMockHook>) : WorkFlowMockHook {
    override fun onRequest(protocol: String, request: String, response: String?) {
        val steps = workflowSpec.workflows.flatMap { workflow ->
            workflow.steps.filter { if (protocol.equals("kafka", ignoreCase = true)) it is AsyncStep else it is HttpStep }
                .map { "${workflow.workflowId}.${it.stepId}" }
        }
        consoleLog("[$protocol mock] exchange for workflow steps ${steps.joinToString()} (${hooks.size} hooks)")
    }
}
