package io.ralraro.arazzo

import io.ralraro.arazzo.internal.action.ArazzoLoader
import io.ralraro.arazzo.internal.execution.ExecutionOptions
import io.ralraro.arazzo.internal.execution.WorkflowExecutor
import io.ralraro.arazzo.internal.mock.WorkflowMockRunner
import io.ralraro.arazzo.internal.steps.ArazzoExtrapolator
import io.ralraro.arazzo.internal.workflow.ArazzoWorkflowRunner
import io.ralraro.core.pattern.ContractException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class ArazzoTest {
    @TempDir
    lateinit var dir: File

    private val resources = File("src/test/resources")

    /** A copy of the shop spec and its sources, with one text replaced. */
    private fun shop(from: String = "", to: String = ""): File {
        listOf("pets.openapi.yaml", "orders.asyncapi.yaml", "shop.arazzo_input.json").forEach { resources.resolve(it).copyTo(dir.resolve(it)) }
        return dir.resolve("shop.arazzo.yaml").apply { writeText(resources.resolve("shop.arazzo.yaml").readText().replace(from, to)) }
    }

    @Test
    fun `a spec over an OpenAPI and an AsyncAPI source loads and validates`() {
        val loader = ArazzoLoader.load(shop())
        assertEquals(listOf("pets", "orders"), loader.parsers.map { it.apiName })
        val result = ArazzoWorkflowRunner(loader).run()
        assertTrue(result.isSuccess(), result.reportString())
    }

    @Test
    fun `an unknown operation is reported with its step`() {
        val error = assertThrows<ContractException> { ArazzoLoader.loadValidated(shop("operationId: getPet", "operationId: getPets")) }
        assertTrue("fetchPet" in error.report(), error.report())
    }

    @Test
    fun `wrong criteria and outputs are reported`() {
        val report = ArazzoWorkflowRunner(ArazzoLoader.load(shop("\$response.body#/name", "\$response.body#/colour"))).run().reportString()
        assertTrue("colour" in report, report)
    }

    @Test
    fun `extrapolation stops at the licence check and still returns the spec`() {
        val (spec, inputs) = ArazzoExtrapolator(shop()).extrapolate()
        assertEquals("buyPet", spec.workflows.single().workflowId)
        assertTrue(inputs.jsonObject.isNotEmpty())
    }

    @Test
    fun `running a workflow refuses every step at the licence check`() {
        val workflows = ArazzoLoader.load(shop()).toWorkflowGroup().workflows
        val outcomes = mutableListOf<String>()
        val tests = WorkflowExecutor(workflows, options = ExecutionOptions()).generateTests { outcome, name -> outcomes += "$name ${outcome.result.reportString()}" }.toList()
        assertFalse(tests.isEmpty())
        tests.forEach { test -> assertThrows<Throwable> { test.executable.execute() } }
        assertTrue(outcomes.all { "License limit exceeded" in it }, outcomes.toString())
    }

    @Test
    fun `the workflow mock serves each step's example`() {
        val spec = shop()
        val port = ServerSocket(0).use { it.localPort }
        val brokerPort = ServerSocket(0).use { it.localPort }
        dir.resolve("pets.openapi.yaml").apply { writeText(readText().replace("18080", "$port")) }
        dir.resolve("orders.asyncapi.yaml").apply { writeText(readText().replace("19092", "$brokerPort")) }
        val mock = WorkflowMockRunner(spec, dir.resolve("mock"))
        try {
            mock.startMocks()
            assertTrue(mock.allMocksStarted())
            val response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:$port/pets/7")).build(), HttpResponse.BodyHandlers.ofString())
            assertEquals(200, response.statusCode(), response.body())
            assertTrue("\"name\"" in response.body(), response.body())
        } finally {
            mock.close()
        }
    }
}
