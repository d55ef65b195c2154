/*
 * Builds a completed Arazzo specification and a sample inputs value from a partially written
 * Arazzo file. The loaded document becomes a workflow group and one shared resolver. Each
 * workflow's steps pass, last to first, through a request registry that collects their send and
 * receive patterns. The registry then yields the workflow's input patterns and per-step requests.
 * Those input patterns drive both the generated example value and the component schemas, which are
 * gathered by following type aliases through the resolver.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.arazzo.internal.action.ArazzoLoader
import io.ralraro.arazzo.internal.action.AsyncStep
import io.ralraro.arazzo.internal.action.ExecutionContext
import io.ralraro.arazzo.internal.action.HttpStep
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.arazzo.internal.license.LicenseFeature
import io.ralraro.arazzo.internal.license.check
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.ComponentsObject
import io.ralraro.arazzo.internal.parser.models.InfoObject
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.core.Feature
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterArrayPattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.LicenseResolver
import io.swagger.v3.oas.models.media.Schema
import java.io.File

class ArazzoExtrapolator(private val specFile: File) {
    private val document = ArazzoLoader.factory.loadPartial(specFile)
    private val specContext = document.toWorkflowGroup()
    /**
     * Starts every request registry and serves value generation and alias lookup, so these resolve
     * type aliases against the same workflow group; each step's patterns use its own source's resolver.
     */
    private val resolver: Resolver = specContext.toResolver()

    companion object {
        fun extrapolateFromText(text: String, dir: File): Pair<ArazzoObject, JSONObjectValue> {
            // The text goes to a fixed file name in dir, so an existing temp.arazzo.yaml there is
            // overwritten. The finally block deletes it even when extrapolation throws.
            val file = dir.resolve("temp.arazzo.yaml").also { it.writeText(text) }

            return try {
                ArazzoExtrapolator(file).extrapolate()
            } finally {
                file.delete()
            }
        }
    }

    fun extrapolate(): Pair<ArazzoObject, JSONObjectValue> {
        logger.log("Reading and Generating Arazzo Specification from ${specFile.path}")
        logger.boundary()

        // Workflows are processed last to first, and each result is merged into the spec with
        // updateElseAdd, so workflowList holds the extrapolated workflows in reverse document
        // order.
        val (arazzo, workflowList) = specContext.workflows.asReversed().fold(document.spec to emptyList<ExtrapolatedWorkflow>()) { (arazzo, workflowList), context ->
                logger.log("Extrapolating Workflow ${context.workflowId}")
                val (workflowObject, extrapolated) = extrapolateWorkflow(context)
                Pair(arazzo.updateElseAdd(workflowObject), workflowList.plus(extrapolated))
            }

        val workflowSteps = StepGraph(arazzo).stepsByWorkflow()
        // Each workflow entry maps DEFAULT to its full input pattern. Each of its steps, keyed by
        // step name combined with prefix, gets only the input keys it uses; e.g. inputs {id, qty}
        // and a step using only id give that step a pattern holding just id.
        val inputsPattern =
            workflowList.associate { workflow ->
                val stepPatterns =
                    workflowSteps[workflow.name].orEmpty().associate { step ->
                        ExpressionHelpers.combine(step.name, step.prefix.orEmpty()) to
                            JSONObjectPattern(workflow.pattern.filterKeys { key -> key in step.keys })
                    }
                val inputPatterns =
                    mapOf("DEFAULT" to JSONObjectPattern(workflow.pattern)) + stepPatterns
                workflow.name to JSONObjectPattern(inputPatterns)
            }.let(::JSONObjectPattern)

        // The generated value follows the same nesting: workflow name, then DEFAULT or a step key,
        // then input fields.
        val value = inputsPattern.generate(resolver) as JSONObjectValue
        val workflowInputs = workflowList.map { it.pattern }
        // Merging with plus means a key present in several workflows keeps the pattern from the
        // later list entry, which is the earlier workflow in the document.
        val inputs = workflowInputs.reduce { acc, map -> acc + map }
        val typeAliases = JSONObjectPattern(inputs).collectTypeAliases()
        // Without info in the file, the title falls back to the file name minus its last
        // extension, e.g. orders.arazzo.yaml gives "orders.arazzo Spec" at version 1.0.0.
        // Components are replaced by schemas for the collected aliases.
        val generated = arazzo.copy(
            info = document.spec.info ?: InfoObject(title = "${specFile.nameWithoutExtension} Spec", version = "1.0.0"),
            components = ComponentsObject(schemas = typeAliases.toSchemas())
        )

        return generated to value
    }

    private fun extrapolateWorkflow(context: ExecutionContext): Pair<WorkflowObject, ExtrapolatedWorkflow> {
        // Steps run last to first, each receiving the registry returned by the step after it. A
        // step that hits the license rate limit is logged and skipped, leaving the accumulated
        // pair unchanged.
        val (steps, registry) = context.steps.asReversed().fold(emptyList<ExtrapolatedStep>() to RequestRegistry(resolver)) { pair, step ->
            consoleLog("Extrapolating Step ${step.stepId}")
            try {
                LicenseResolver.check(LicenseFeature.EXTRAPOLATE)
                val (extrapolatedStep, updatedRegistry) = extrapolateStep(step, pair.second)
                Pair(pair.first.plus(extrapolatedStep), updatedRegistry)
            } catch (e: LicenseRateLimitExceededException) {
                consoleLog(e)
                consoleLog("Failed to generate Step ${step.stepId}, License Limit Exceeded\n")
                pair
            }
        }
        // Resolving under the $inputs prefix yields the workflow's input patterns plus the
        // requests, which are matched back to their steps by stepId.
        val (inputsMap, requests) = registry.resolvePatterns("\$inputs")
        // Reversing again restores document step order; a skipped step is absent here.
        val extrapolatedSteps = steps.asReversed().map { step ->
            step.build(requests.filter { request -> request.stepId == step.stepId })
        }
        val generated = context.copy(
            inputs = JSONObjectPattern(inputsMap),
            steps = extrapolatedSteps
        )
        // The input map returned here feeds both value generation and alias collection in
        // extrapolate.
        return WorkflowObject.from(generated) to ExtrapolatedWorkflow(context.workflowId, inputsMap)
    }

    private fun extrapolateStep(step: Step, registry: RequestRegistry): Pair<ExtrapolatedStep, RequestRegistry> {
        val extrapolatedStep = when (step) {
            is HttpStep -> StepPatternResolver(step)
            is AsyncStep -> StepBuilder(step)
        }
        // Send patterns are registered before receive patterns, and the registry returned by the
        // receive side is the one threaded to the next step.
        val registerSend = extrapolatedStep.applySend(registry.copy(resolver = step.resolver))
        return extrapolatedStep to extrapolatedStep.applyReceive(registerSend)
    }

    private fun Pattern.toSchema(): Schema<*> {
        return Feature(name = "TODO").toOpenApiSchema(this)
    }

    /**
     * Walks objects, lists and query parameter wrappers down to deferred patterns, adding each
     * alias it resolves. An alias already in seen stops the descent, which ends recursion on
     * self-referencing types. The result always contains seen, sibling fields start from the same
     * seen set and their results are unioned, and an array query parameter expects exactly one
     * inner pattern.
     */
    private fun Pattern.collectTypeAliases(seen: Set<String> = emptySet()): Set<String> {
        return when (this) {
            is JSONObjectPattern ->
                seen + pattern.values.flatMap { it.collectTypeAliases(seen) }
            is ListPattern -> pattern.collectTypeAliases(seen)
            is DeferredPattern ->
                if (typeAlias in seen) seen
                else resolvedHop(this, resolver).collectTypeAliases(seen + typeAlias)
            is QueryParameterScalarPattern -> pattern.collectTypeAliases(seen)
            is QueryParameterArrayPattern -> pattern.single().collectTypeAliases(seen)
            else -> seen
        }
    }

    /**
     * Looks each alias up in the resolver and keys its OpenAPI schema by the alias with its
     * pattern delimiters removed.
     */
    private fun Set<String>.toSchemas(): Map<String, Schema<*>> {
        return associateTo(mutableMapOf()) { key ->
            resolver.getPattern(key).run { withoutPatternDelimiters(key) to toSchema() }
        }
    }
}
