package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.artifact.ArtifactDownloader
import io.ralraro.arazzo.internal.criteria.CriteriaSchema
import io.ralraro.arazzo.internal.parser.models.StepObject
import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import java.io.File

/** An OpenAPI source: each step resolves to the scenario of its operation, the 2xx one first. */
internal class ApiData(override val apiName: String, val feature: Feature, val specFile: File) : ScenarioResolver<HttpStep, Scenario> {
    override val sourceName: String get() = specFile.path

    /** The scheme://host:port of the spec's first server; localhost without one or for a relative one. */
    override val source: ExtractedServer by lazy {
        ExtractedServer.parse(Regex("^\\w+://[^/?#]+").find(feature.serverUrls.firstOrNull() ?: "")?.value ?: "http://localhost:8080")
    }

    override fun headers(): List<Pair<String, String>> = emptyList()

    override fun supportsStep(step: StepObject): Boolean {
        step.sourceName()?.let { return it == apiName }
        step.resolveOperationId()?.let { id -> return feature.scenarios.any { it.operationId == id } }
        return step.resolvePath()?.let { path -> runCatching { byPath(path) }.getOrNull()?.isNotEmpty() } ?: false
    }

    override fun resolveByOperationId(operationId: String, step: HttpStep): Scenario =
        feature.scenarios.filter { it.operationId == operationId }.preferSuccess()
            ?: throw ContractException("Operation $operationId not found in $apiName", step.stepId)

    override fun resolveByPath(path: String, step: HttpStep): Scenario =
        byPath(path).preferSuccess() ?: throw ContractException("Operation at $path not found in $apiName", step.stepId)

    override fun prepare(step: HttpStep, artifactDownloader: ArtifactDownloader): PreparedStep<Scenario> =
        PreparedStep(step, resolve(step), artifactDownloader.download(specFile.path, specFile.parentFile))

    /** The operation's scenarios, passed when their status meets the criteria (any 2xx without criteria). */
    fun prepare(step: HttpStep, schema: CriteriaSchema?): Outcomes<Scenario> {
        val chosen = resolve(step)
        val (passed, failed) = feature.scenarios.filter { it.method == chosen.method && it.path == chosen.path }
            .partition { schema?.accepts(it.status) ?: (it.status in 200..299) }
        return Outcomes(passed, failed)
    }

    /** "/paths/~1pets~1{petId}/get" names GET /pets/{petId}. */
    private fun byPath(path: String): List<Scenario> {
        val segments = path.removePrefix("/").split("/").map { it.replace("~1", "/").replace("~0", "~") }
        if (segments.size != 3 || segments[0] != "paths") throw ContractException("Operation path $path is not of the form /paths/<path>/<method>", path)
        return feature.scenarios.filter { it.path == segments[1] && it.method.equals(segments[2], ignoreCase = true) }
    }

    private fun List<Scenario>.preferSuccess(): Scenario? = sortedBy { it.status !in 200..299 }.firstOrNull()

    companion object {
        fun fromSpecFile(name: String, file: File): ApiData = ApiData(name, Feature.fromFile(file), file)
    }
}

/** A step with what it resolved to and the local copy of its source description. */
data class PreparedStep<T>(val step: Step, val target: T, val specFile: File)
