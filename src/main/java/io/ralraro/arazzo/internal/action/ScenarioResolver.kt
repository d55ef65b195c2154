/*
 * Ties an Arazzo step to an operation in a referenced API description, with one resolver per
 * OpenAPI or AsyncAPI source. resolve tries the step's operationId first and then its operation
 * path, delegating to the matching abstract method. supportsStep lets callers pick a resolver, and
 * prepare builds a PreparedStep.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.artifact.ArtifactDownloader
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType
import io.ralraro.arazzo.internal.parser.models.StepObject
import io.ralraro.core.pattern.ContractException
import java.io.File

sealed interface ScenarioResolver<S : Step, T> {
    val apiName: String
    val sourceName: String
    val source: ExtractedServer
    fun headers(): List<Pair<String, String>>

    fun supportsStep(step: StepObject): Boolean
    fun resolveByOperationId(operationId: String, step: S): T
    fun resolveByPath(path: String, step: S): T
    fun prepare(step: S, artifactDownloader: ArtifactDownloader): PreparedStep<T>
    /**
     * When both are set, operationId wins over operationPath. With neither set, a
     * ContractException naming the stepId is thrown.
     */
    fun resolve(step: S): T {
        val operationId = step.operationId
        if (operationId != null) return resolveByOperationId(operationId, step)

        val path = step.operationPath
        if (path != null) return resolveByPath(path, step)

        throw ContractException("No scenario found for step: ${step.stepId}, please provide an operationId or pathToOperation", step.stepId)
    }

    companion object ScenarioFileLoader {
        fun loadScenarios(file: File, arazzo: ArazzoObject): List<ScenarioResolver<*, *>> {
            // Arazzo sources are dropped here. Any other type outside OpenApi and AsyncApi still
            // has its file checked, then becomes null and is removed by mapNotNull.
            val sourceDescriptions = arazzo.sourceDescriptions.filter { it.type != SourceDescriptionType.Arazzo }
            return sourceDescriptions.mapNotNull { sourceDescription ->
                val specFile = file.canonicalFile.resolveSibling(sourceDescription.url)
                if (!specFile.exists()) {
                    throw ContractException("Didn't find referenced Spec file ${sourceDescription.url}", specFile.canonicalPath)
                }
                when (sourceDescription.type) {
                    SourceDescriptionType.OpenApi -> ApiData.fromSpecFile(sourceDescription.name, specFile)
                    SourceDescriptionType.AsyncApi -> ArazzoOperation.fromSpecFile(sourceDescription.name, specFile)
                    else -> null
                }
            }
        }
    }
}
