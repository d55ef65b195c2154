/*
 * Hooks a caller passes in to follow a workflow mock (each request and answer) or a workflow test
 * (coverage figures), and the helper that calls each listener so one failing hook stops no other.
 */
package io.ralraro.arazzo.external

import io.ralraro.core.log.consoleLog

interface WorkFlowMockHook {
    /** Called for each message or request a mock received, with the answer it sent (null if none). */
    fun onRequest(protocol: String, request: String, response: String?) {}
}

interface WorkFlowTestHook {
    fun onWorkflowCoverage(workflowId: String, coverage: Int) {}
    fun onFinalCoverage(coverage: Int) {}
}

fun <T> List<T>.onEachListener(action: (T) -> Unit) {
    forEach { listener ->
        runCatching { action(listener) }.onFailure { consoleLog("Hook ${listener!!::class.simpleName} failed: ${it.message}") }
    }
}
