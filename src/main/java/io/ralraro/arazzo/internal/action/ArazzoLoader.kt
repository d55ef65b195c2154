/*
 * Builds runnable workflow models from an Arazzo specification file. The companion reads the spec
 * fully or partially and creates scenario resolvers for it through the helper. loadValidated also
 * runs the whole spec through ArazzoWorkflowRunner before returning. toWorkflowGroup then maps
 * each workflow object to an ExecutionContext. It turns each step into an HTTP or asynchronous
 * step, depending on the first resolver that supports it, and attaches the workflow-level
 * parameters and success and failure actions to every step.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.StepObject
import io.ralraro.arazzo.internal.parser.models.StepObjectAction
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.workflow.ArazzoWorkflowRunner
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import java.io.File
import kotlin.io.nameWithoutExtension
import kotlin.text.trimIndent

class ArazzoLoader(val spec: ArazzoObject, val parsers: List<ScenarioResolver<*, *>>, val file: File) {
    companion object factory {
        fun loadPartial(file: File): ArazzoLoader {
            val spec = ArazzoObject.readPartial(file)
            val parsers = ScenarioResolver.loadScenarios(file, spec)
            return ArazzoLoader(spec, parsers, file)
        }

        fun load(file: File): ArazzoLoader {
            val spec = ArazzoObject.read(file)
            val parsers = ScenarioResolver.loadScenarios(file, spec)
            return ArazzoLoader(spec, parsers, file)
        }

        /**
         * Validation runs unless the ARAZZO_VALIDATE flag is false. A failed run logs a banner and
         * then hands the result to throwOnFailure, so loaders that fail validation are not
         * returned normally.
         */
        fun loadValidated(file: File, validationFile: File? = null): ArazzoLoader {
            return load(file).also {
                if (Flags.getBooleanValue("ARAZZO_VALIDATE", true)) {
                    val result = ArazzoWorkflowRunner(it, validationFile).run()
                    if(!result.isSuccess()) {
                        consoleLog("""
                            Arazzo Specification ${file.nameWithoutExtension} is Invalid
                            Fix the errors using the validate command and try again, ERRORS:
                            
                        """.trimIndent())
                        result.throwOnFailure()
                    }
                }
            }
        }
    }

    /**
     * All workflows share one input Resolver built from the components' input patterns; without
     * components, its pattern map is empty.
     */
    fun toWorkflowGroup(): WorkflowGroup {
        val patterns = spec.components?.inputToRalraroPattern().orEmpty()
        val resolver = Resolver(newPatterns = patterns)
        return spec.workflows.map { workflow ->
            workflow.toWorkflow(resolver)
        }.let(::WorkflowGroup)
    }

    /**
     * Workflow-level success actions, failure actions and parameters are resolved once. They are
     * stored on the context and also passed into withActions for each step, so steps see the same
     * objects.
     */
    private fun WorkflowObject.toWorkflow(resolver: Resolver): ExecutionContext {
        val successActions = resolveSuccessActions(spec)
        val failureActions = resolveFailureActions(spec)
        val parameters = resolveParameters(spec)
        return ExecutionContext(
            workflowId = workflowId,
            summary = summary,
            description = description,
            inputs = inputSchemaToRalraroPattern() ?: AnyValuePattern,
            dependsOn = dependsOn.orEmpty(),
            steps = steps.map { step -> step.toStep().withActions(parameters, successActions, failureActions) },
            successActions = successActions,
            failureActions = failureActions,
            parameterObjects = parameters,
            outputs = outputs.orEmpty(),
            resolver = resolver
        )
    }

    /**
     * Takes the first parser whose supportsStep accepts the step, so parser order decides when
     * several match. ApiData gives an HttpStep and ArazzoOperation gives an AsyncStep. No match
     * throws a ContractException that names the step id.
     */
    private fun StepObject.toStep(): Step {
        return parsers.firstOrNull { it.supportsStep(this) }?.let { resolver ->
            when (resolver) {
                is ApiData -> toOpenApiStep(resolver)
                is ArazzoOperation -> toArazzoStep(resolver)
            }
        } ?: throw ContractException("No matching API found for step: $stepId")
    }

    /**
     * Step-level parameters, criteria and actions are resolved against the whole spec here;
     * missing outputs become an empty map.
     */
    private fun StepObject.toOpenApiStep(operation: ApiData): HttpStep {
        return HttpStep(
            description = description,
            stepId = stepId,
            operationId = resolveOperationId(),
            operationPath = resolvePath(),
            workflowId = workflowId,
            requestBody = this@toOpenApiStep.requestBody,
            parameters = resolveParameters(spec),
            successCriteria = resolveCriteria(spec),
            onSuccess = resolveSuccessActions(spec),
            onFailure = resolveFailureActions(spec),
            outputs = outputs ?: emptyMap(),
            apiData = operation,
            timeout = timeout,
            fork = fork,
            joinOption = join,
        )
    }

    /**
     * Same field mapping as toOpenApiStep, plus the step's action and correlationId for the
     * message-based operation.
     */
    private fun StepObject.toArazzoStep(operation: ArazzoOperation): AsyncStep {
        return AsyncStep(
            description = description,
            stepId = stepId,
            operationId = resolveOperationId(),
            operationPath = resolvePath(),
            workflowId = workflowId,
            requestBody = this@toArazzoStep.requestBody,
            parameters = resolveParameters(spec),
            successCriteria = resolveCriteria(spec),
            onSuccess = resolveSuccessActions(spec),
            onFailure = resolveFailureActions(spec),
            outputs = outputs ?: emptyMap(),
            apiData = operation,
            // Receive steps without an explicit timeout wait 6000 by default
            timeout = this.timeout ?: when(action) {
                // An explicit timeout always wins; actions other than Receive that have no timeout
                // keep null.
                StepObjectAction.Receive -> 6000L
                else -> null
            },
            fork = fork,
            joinOption = join,
            action = action,
            correlationId = correlationId
        )
    }
}
