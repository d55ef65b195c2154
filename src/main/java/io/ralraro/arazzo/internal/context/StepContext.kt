/*
 * One workflow step prepared for mocking: its source (spec file, server, loaded spec) and the
 * example the mock answers with. HTTP examples are scenario stubs; Kafka examples hold the message
 * the mock receives on the step's topic and the reply it sends on the opposite operation's topic.
 */
package io.ralraro.arazzo.internal.context

import io.ralraro.arazzo.internal.action.AsyncStep
import io.ralraro.arazzo.internal.action.ExtractedServer
import io.ralraro.arazzo.internal.action.HttpStep
import io.ralraro.arazzo.internal.action.WorkflowGroup
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.Feature
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File

internal sealed interface StepContext {
    val name: String
    val example: Value

    data class HttpOperation(val specPath: String, val server: ExtractedServer, val feature: Feature)
    data class HttpMockStep(val step: HttpStep, val operation: HttpOperation)
    data class AsyncOperation(val specFilePath: String, val asyncServer: ExtractedServer)
    data class KafkaMockStep(val step: AsyncStep, val asyncOperation: AsyncOperation)

    data class HttpContext(override val name: String, val httpStep: HttpMockStep, override val example: Value) : StepContext
    data class KafkaContext(override val name: String, val kafkaStep: KafkaMockStep, override val example: Value) : StepContext
}

internal class StepContextFactory(private val workflowSpec: WorkflowGroup, private val outputDir: File) {
    /** One context per step of every workflow, named workflowId.stepId. */
    fun createContexts(): List<StepContext> = workflowSpec.workflows.flatMap { workflow ->
        workflow.steps.mapNotNull { step ->
            val name = "${workflow.workflowId}.${step.stepId}"
            when (step) {
                is HttpStep -> httpContext(name, step)
                is AsyncStep -> kafkaContext(name, step)
                else -> null
            }
        }
    }

    private fun httpContext(name: String, step: HttpStep): StepContext.HttpContext {
        val apiData = step.apiData
        val scenario = apiData.resolve(step)
        val example = HttpPartialExampleData(step, scenario, contextName = name)
            .withRequestBody(ExampleValues.generate(scenario.httpRequestPattern.body, scenario.resolver))
            .withResponseBody(ExampleValues.generate(scenario.httpResponsePattern.body, scenario.resolver))
            .withDefaults()
            .toValue()
        val operation = StepContext.HttpOperation(apiData.specFile.path, apiData.source, apiData.feature)
        return StepContext.HttpContext(name, StepContext.HttpMockStep(step, operation), example)
    }

    private fun kafkaContext(name: String, step: AsyncStep): StepContext.KafkaContext {
        val operation = step.apiData.resolve(step)
        val resolver = step.resolver
        val example = JSONObjectValue(
            listOfNotNull<Pair<String, Value>>(
                "name" to StringValue(name),
                "request" to operation.message(resolver),
                operation.oppositeDTO?.let { "reply" to it.message(resolver) },
            ).toMap()
        )
        val asyncOperation = StepContext.AsyncOperation(step.apiData.specFile.path, step.apiData.source)
        return StepContext.KafkaContext(name, StepContext.KafkaMockStep(step, asyncOperation), example)
    }

    private fun OperationDTO.message(resolver: Resolver): Value = JSONObjectValue(
        mapOf(
            "topic" to StringValue(topic),
            "headers" to resolvedHop(headersPattern, resolver).generate(resolver),
            "payload" to resolvedHop(payloadPattern, resolver).generate(resolver),
        )
    )
}
