/*
 * Starts HTTP and Kafka mocks that answer with the examples of each step in an Arazzo workflow
 * spec. Construction loads and validates the spec, builds one context per step, and assembles the
 * hooks handed to both mocks. startMocks then splits the steps by protocol and starts one stub per
 * protocol that has steps. The running stub and broker sit in atomic references, which
 * allMocksStarted reads to report readiness and close uses to shut them down.
 */
package io.ralraro.arazzo.internal.mock

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.internal.action.ArazzoLoader
import io.ralraro.arazzo.internal.action.ServerProtocol
import io.ralraro.arazzo.internal.context.StepContext
import io.ralraro.arazzo.internal.context.StepContextFactory
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.core.Source
import io.ralraro.core.SourceProvider
import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.v3.SpecExecutionConfig
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.mock.ScenarioStub
import io.ralraro.stub.HttpStub
import io.ralraro.stub.contractInfoToHttpExpectations
import java.io.Closeable
import java.io.File
import java.net.URI
import java.util.concurrent.atomic.AtomicReference

class WorkflowMockRunner(
    val specFile: File,
    val outputDir: File,
    workflowHooks: List<WorkFlowMockHook> = emptyList()
) : Closeable {
    /**
     * Loaded at construction, so an invalid spec makes the constructor fail; outputDir goes to
     * both the loader and the step contexts.
     */
    private val workflowSpec = ArazzoLoader.factory.loadValidated(specFile, outputDir).toWorkflowGroup()
    private val httpStubRef = AtomicReference<HttpStub?>(null)
    private val kafkaMockRef = AtomicReference<KafkaMock?>(null)
    private val workflowSteps = StepContextFactory(workflowSpec, outputDir, specFile).createContexts()
    /**
     * ScenarioMockHook always comes first; the stub hook is added only when external hooks exist,
     * and it receives those hooks plus a ContractMockHook built from them.
     */
    private val mockHooks: List<MockHookAdapter> = buildList {
        add(ScenarioMockHook())
        if (workflowHooks.isNotEmpty()) {
            val contractHook = ContractMockHook(workflowSpec, workflowHooks)
            val stubHook = StubMockHook(workflowSpec, workflowHooks + contractHook)
            add(stubHook)
        }
    }

    fun startMocks() {
        val httpSteps = workflowSteps.filterIsInstance<StepContext.HttpContext>()
        val kafkaSteps = workflowSteps.filterIsInstance<StepContext.KafkaContext>()

        startHttpMocks(httpSteps)
        startKafkaMocks(kafkaSteps)
    }

    // A protocol counts as started when its mock is running or no step needs it
    fun allMocksStarted(): Boolean {
        // With no steps at all both all checks are true, so an empty workflow reports started
        // without any mock running.
        val httpMocksStarted = httpStubRef.get() != null || workflowSteps.all { it is StepContext.KafkaContext }
        val kafkaMocksStarted = kafkaMockRef.get() != null || workflowSteps.all { it is StepContext.HttpContext }
        return httpMocksStarted && kafkaMocksStarted
    }

    override fun close() {
        // Both calls share one runCatching block, so if closing the HTTP stub throws, the Kafka
        // broker is not stopped; the failure is logged and rethrown wrapped.
        runCatching {
            httpStubRef.get()?.close()
            kafkaMockRef.get()?.stop()
        }.onFailure { error ->
            consoleLog("Failed to close mocks: ${error.message}")
            throw Exception("Failed to close mocks", error)
        }
    }

    private fun startHttpMocks(steps: List<StepContext.HttpContext>) {
        if (steps.isEmpty()) return

        // Keyed by spec path, so when several steps use the same spec only the last step's server
        // URL is kept.
        val baseUrls = steps.associate { step -> step.httpStep.operation.specPath to step.httpStep.operation.server.toUrl() }
        val consolidatedConfigFile = writeConfigFile(baseUrls)
        // Each step's example is parsed as a scenario stub and grouped under its operation's
        // feature, so all examples for one spec reach the stub together.
        val scenarioStubsBySpecification = steps.groupByTo(mutableMapOf(), keySelector = { it.httpStep.operation.feature }) { step ->
            ScenarioStub.parse(step.example.toStringLiteral())
        }

        val features = steps.map { step -> step.httpStep.operation.feature }.distinct()
        val httpExpectations = contractInfoToHttpExpectations(scenarioStubsBySpecification.map { it.key to it.value })

        val httpStub = HttpStub(
            features = features,
            httpExpectations = httpExpectations,
            specToBaseUrlMap = baseUrls,
            workflowMockHooks = mockHooks,
            ralraroConfigPath = consolidatedConfigFile.canonicalPath,
            logger = ::consoleLog,
        )
        httpStub.printStartupMessage()
        // Stored only after the stub is built and has printed its startup message, so
        // allMocksStarted turns true for HTTP only at that point.
        httpStubRef.getAndSet(httpStub)
    }

    private fun startKafkaMocks(steps: List<StepContext.KafkaContext>) {
        if (steps.isEmpty()) return

        // Examples are grouped by async spec file path, whose keys later become File objects for
        // the broker; each example is named after its step and marked for mock mode.
        val examples = steps.groupByTo(mutableMapOf(), keySelector = { step -> step.kafkaStep.asyncOperation.specFilePath }) { step ->
            ExternalisedExample.from(
                stub = step.example,
                mode = ExecutionMode.MOCK,
                name = step.name
            )
        }
        val servers = steps.map { it.kafkaStep.asyncOperation.asyncServer }
        // Checked before the broker starts, so a single non-Kafka server aborts the whole Kafka
        // start.
        if (servers.any { it.protocol != ServerProtocol.KAFKA }) {
            throw ContractException("Currently only kafka is supported for workflow mocking")
        }

        val ports = servers.map { it.toUrl() }.mapNotNull { url ->
            // Without a scheme the URI parser does not pick up the port
            val normalizedUrl = when {
                "://" in url -> url
                else -> "kafka://$url"
            }
            val uri = URI.create(normalizedUrl)
            if (uri.port != -1) uri.port else null
        }.distinct()

        // The broker always binds to localhost on the collected ports, whatever hosts the spec's
        // servers name.
        val kafkaMock = KafkaMock.startInMemoryBroker(
            host = "localhost",
            port = ports,
            examples = examples.mapKeys { File(it.key) },
            workflowMockHooks = mockHooks
        )

        kafkaMockRef.getAndSet(kafkaMock)
    }

    private fun writeConfigFile(baseUrls: Map<String, String>): File {
        // Each spec path gets its own entry pairing it with its base URL, so the stub serves every
        // spec at its declared server.
        val fullUrls = baseUrls.map { (servicePath, url) ->
            SpecExecutionConfig.ObjectValue.FullUrl(
                baseUrl = url,
                paths = listOf(servicePath)
            )
        }
        val config = RalraroConfig(
            sources = listOf(
                Source(
                    provider = SourceProvider.filesystem,
                    specs = fullUrls
                )
            )
        ).let(RalraroConfigVersion::convertToLatestVersionedConfig)

        // A file is needed because HttpStub takes a config path; null fields are left out of the
        // JSON and the file is deleted when the JVM exits.
        val tempFile = File.createTempFile("ralraro", ".json")
        val mapper = ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
        tempFile.writeText(mapper.writeValueAsString(config))
        tempFile.deleteOnExit()
        return tempFile
    }
}
