/*
 * Resolves workflow steps to operations of an AsyncAPI spec, matching them by source name,
 * operation id or a path that names an operation or a channel. The spec is loaded once in
 * fromSpecFile, while its servers are read separately from the raw YAML to build the
 * ExtractedServer. Each operation gets one AsyncScenarioAPI, made on its first toScenarioApi call
 * and kept in a map shared under one lock. close shuts them all and empties the map, so a later
 * toScenarioApi call builds a new one.
 */
package io.ralraro.arazzo.internal.action

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.arazzo.internal.artifact.ArtifactDownloader
import io.ralraro.arazzo.internal.parser.models.StepObject
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.a.g.b_2
import io.ralraro.async.core.api.AsyncScenarioAPI
import io.ralraro.async.core.api.AsyncSpecificationAPI
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.api.GooglePubSubScenarioAPI
import io.ralraro.kafka.api.KafkaScenarioAPI
import java.io.Closeable
import java.io.File

/** An AsyncAPI source: each step resolves to one of its operations, by id or by channel. */
class ArazzoOperation(override val apiName: String, val specFile: File, val specificationApi: AsyncSpecificationAPI) : ScenarioResolver<AsyncStep, OperationDTO>, Closeable {
    override val sourceName: String get() = specFile.path

    /**
     * Built on first use, for example when supportsStep checks a step's operation id.
     */
    private val operations: List<OperationDTO> by lazy { specificationApi.specification.operations(specificationApi.resolver) }

    /** The spec's first server, e.g. v3 {host: localhost:9092, protocol: kafka} or v2 {url: localhost:9092}. */
    override val source: ExtractedServer by lazy {
        // elements() walks the values of a v3 servers map or the items of a v2 list alike. A spec
        // with no servers node gives no elements, so the exception below is thrown.
        val servers = ObjectMapper(YAMLFactory()).readTree(specFile).path("servers")
        val server = servers.elements().asSequence().firstOrNull()
            ?: throw ContractException("No servers in AsyncAPI spec ${specFile.name}", apiName)
        // A missing field reads as "", so a v3 server without host falls back to its url.
        val address = server.path("host").asText().ifEmpty { server.path("url").asText() }
        ExtractedServer.parse(if (server.protocol() == "googlepubsub") "pubsub://$address" else address)
    }

    override fun headers(): List<Pair<String, String>> = emptyList()

    override fun supportsStep(step: StepObject): Boolean {
        // Checks run in this order. An explicit source name decides alone, then an operation id,
        // then a path.
        step.sourceName()?.let { return it == apiName }
        step.resolveOperationId()?.let { id -> return operations.any { it.operationId == id } }
        // A path of the wrong form throws inside byPath, and an unknown operation gives null. Both
        // mean the step is not supported.
        return step.resolvePath()?.let { runCatching { byPath(it) }.getOrNull() } != null
    }

    /**
     * Searches by id with no channel. byPath uses the same lookup for /operations.
     */
    override fun resolveByOperationId(operationId: String, step: AsyncStep): OperationDTO =
        specificationApi.specification.findOperation(specificationApi.resolver, operationId, null)
            ?: throw ContractException("Operation $operationId not found in $apiName", step.stepId)

    override fun resolveByPath(path: String, step: AsyncStep): OperationDTO =
        byPath(path) ?: throw ContractException("Operation at $path not found in $apiName", step.stepId)

    override fun prepare(step: AsyncStep, artifactDownloader: ArtifactDownloader): PreparedStep<OperationDTO> =
        PreparedStep(step, resolve(step), artifactDownloader.download(specFile.path, specFile.parentFile))

    /** One scenario API per operation until close, so a receive step reads the reply topic from where the earlier send step subscribed to it. */
    private val scenarioApis = mutableMapOf<String, AsyncScenarioAPI>()

    /** Kafka sources talk to the broker at the server address; Pub/Sub ones to the configured emulator. */
    fun toScenarioApi(operation: OperationDTO, source: ExtractedServer): AsyncScenarioAPI = synchronized(scenarioApis) {
        // Keyed by operation id only. A later call for the same operation returns the first API,
        // whatever source it passes.
        scenarioApis.getOrPut(operation.operationId) {
            when (source.protocol) {
                // Only Kafka gets the server URL. The Pub/Sub API is built without the source.
                Protocol.KAFKA -> KafkaScenarioAPI(operation, specificationApi, source.toUrl())
                Protocol.GOOGLE_PUB_SUB -> GooglePubSubScenarioAPI(operation, specificationApi)
                else -> throw ContractException("Protocol ${source.protocol} is not an async protocol", apiName)
            }
        }
    }

    /**
     * Closes and clears under the same lock as toScenarioApi, so no API is made while the map is
     * being emptied.
     */
    override fun close() = synchronized(scenarioApis) { scenarioApis.values.forEach(AsyncScenarioAPI::close); scenarioApis.clear() }

    /** "/operations/sendOrder" names an operation, "/channels/~1orders" a channel. */
    private fun byPath(path: String): OperationDTO? {
        // limit = 2 keeps the rest whole: "/channels/~1orders" gives ["channels", "~1orders"],
        // which becomes "/orders". ~1 is decoded before ~0, so "~01" becomes "~1", not "/".
        val segments = path.removePrefix("/").split("/", limit = 2).map { it.replace("~1", "/").replace("~0", "~") }
        // "/operations" with nothing after it looks up a null id.
        return when (segments.firstOrNull()) {
            "operations" -> specificationApi.specification.findOperation(specificationApi.resolver, segments.getOrNull(1), null)
            "channels" -> specificationApi.specification.findOperation(specificationApi.resolver, null, segments.getOrNull(1))
            else -> throw ContractException("Operation path $path is not of the form /operations/<id> or /channels/<name>", path)
        }
    }

    private fun JsonNode.protocol(): String = path("protocol").asText().lowercase()

    companion object {
        // The file is kept on the instance as well, because source re-reads its servers from it.
        fun fromSpecFile(name: String, file: File): ArazzoOperation {
            val loaded = b_2.c(file, ExecutionMode.NONE).bY()
            return ArazzoOperation(name, file, AsyncSpecificationAPI(loaded.cg(), loaded.ch()))
        }
    }
}
