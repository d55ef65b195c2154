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
import io.ralraro.arazzo.internal.evaluation.ValueTransformer
import io.ralraro.arazzo.internal.execution.InputProvider
import io.ralraro.arazzo.internal.execution.RunContext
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

internal class StepContextFactory(private val workflowSpec: WorkflowGroup, private val outputDir: File, specFile: File) {
    // The workflow inputs, read as validation reads them
    private val inputs = InputProvider.forSpec(specFile)

    /**
     * One context per step of every workflow, named workflowId.stepId. Each workflow's steps are
     * walked in order through their step evaluators with one context seeded with the workflow's
     * inputs, so a step's example sees the outputs of the steps before it. Each example is also
     * written to outputDir as <name>.json.
     */
    fun createContexts(): List<StepContext> = workflowSpec.workflows.flatMap { workflow ->
        var context = ExtendedContext(RunContext(workflow.workflowId, inputs.inputsFor(workflow.workflowId)?.jsonObject.orEmpty()))
        workflow.steps.map { step ->
            val name = "${workflow.workflowId}.${step.stepId}"
            val (next, examples) = StepEvaluator.createEvaluator(workflow, step).evaluateParameters(context, emptyList())
            val stepContext = when (step) {
                is HttpStep -> httpContext(name, step, examples.lastOrNull())
                is AsyncStep -> kafkaContext(name, step, context)
            }
            context = next
            outputDir.mkdirs()
            outputDir.resolve("$name.json").writeText(stepContext.example.toStringLiteral())
            stepContext
        }
    }

    private fun httpContext(name: String, step: HttpStep, partial: PartialExample<*>?): StepContext.HttpContext {
        val apiData = step.apiData
        val scenario = apiData.resolve(step)
        // Without an example from the step evaluator (say, an input it cannot resolve) both bodies are generated from the schemas
        val example = (partial ?: HttpPartialExampleData(step, scenario, contextName = name)
            .withRequestBody(ExampleValues.generate(scenario.httpRequestPattern.body, scenario.resolver))
            .withResponseBody(ExampleValues.generate(scenario.httpResponsePattern.body, scenario.resolver)))
            .withDefaults()
            .toValue()
        val operation = StepContext.HttpOperation(apiData.specFile.path, apiData.source, apiData.feature)
        return StepContext.HttpContext(name, StepContext.HttpMockStep(step, operation), example)
    }

    private fun kafkaContext(name: String, step: AsyncStep, context: ExtendedContext): StepContext.KafkaContext {
        val operation = step.apiData.resolve(step)
        val resolver = step.resolver
        // The step's requestBody, resolved against the workflow context, is the request payload; without one, or with a value
        // the context lacks, a generated one
        val payload = step.requestBody?.let { runCatching { ValueTransformer().transform(it.resolvePayload(), context::getValue) }.getOrNull() }
        val example = JSONObjectValue(
            listOfNotNull<Pair<String, Value>>(
                "name" to StringValue(name),
                "request" to operation.message(resolver, payload),
                operation.oppositeDTO?.let { "reply" to it.message(resolver) },
            ).toMap()
        )
        val asyncOperation = StepContext.AsyncOperation(step.apiData.specFile.path, step.apiData.source)
        return StepContext.KafkaContext(name, StepContext.KafkaMockStep(step, asyncOperation), example)
    }

    private fun OperationDTO.message(resolver: Resolver, payload: Value? = null): Value = JSONObjectValue(
        mapOf(
            "topic" to StringValue(topic),
            "headers" to resolvedHop(headersPattern, resolver).generate(resolver),
            "payload" to (payload ?: resolvedHop(payloadPattern, resolver).generate(resolver)),
        )
    )
}
