/*
 * Exercises loading, validating, extrapolating, running and mocking an Arazzo workflow spec that
 * draws on one OpenAPI source and one AsyncAPI source. Each test works on a fresh copy of the shop
 * files in a JUnit temporary directory, made by shop, which can replace one text in the workflow
 * spec to build a broken variant. The last test starts HTTP and Kafka mocks on free ports. It
 * reads the example files they write and drives both protocols to check the served answers and the
 * hook's record of exchanges.
 */
package io.ralraro.arazzo

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.internal.action.ArazzoLoader
import io.ralraro.arazzo.internal.execution.ExecutionOptions
import io.ralraro.arazzo.internal.execution.WorkflowExecutor
import io.ralraro.arazzo.internal.mock.WorkflowMockRunner
import io.ralraro.arazzo.internal.steps.ArazzoExtrapolator
import io.ralraro.arazzo.internal.workflow.ArazzoWorkflowRunner
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.a.g.b_2
import io.ralraro.async.core.api.AsyncSpecificationAPI
import io.ralraro.async.core.api.MessageValueDTO
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.kafka.api.KafkaScenarioAPI
import org.junit.jupiter.api.Assertions.assertEquals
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
    /**
     * A new directory for every test, so copyTo, which refuses to overwrite, never meets an
     * existing file.
     */
    @TempDir
    lateinit var dir: File

    /**
     * A relative path, so the tests must run with the module root as the working directory.
     */
    private val resources = File("src/test/resources")

    /** A copy of the shop spec and its sources, with one text replaced. */
    private fun shop(from: String = "", to: String = ""): File {
        // Only the workflow spec gets the replacement. The sources are copied unchanged beside it
        // so its relative references resolve inside dir.
        listOf("pets.openapi.yaml", "orders.asyncapi.yaml", "shop.arazzo_input.json").forEach { resources.resolve(it).copyTo(dir.resolve(it)) }
        return dir.resolve("shop.arazzo.yaml").apply { writeText(resources.resolve("shop.arazzo.yaml").readText().replace(from, to)) }
    }

    @Test
    fun `a spec over an OpenAPI and an AsyncAPI source loads and validates`() {
        val loader = ArazzoLoader.load(shop())
        // The assertion checks the order of the parsers as well as their names.
        assertEquals(listOf("pets", "orders"), loader.parsers.map { it.apiName })
        val result = ArazzoWorkflowRunner(loader).run()
        assertTrue(result.isSuccess(), result.reportString())
    }

    @Test
    fun `an unknown operation is reported with its step`() {
        // Renaming the operation fetchPet refers to makes it unknown, and the thrown report must
        // name the step.
        val error = assertThrows<ContractException> { ArazzoLoader.loadValidated(shop("operationId: getPet", "operationId: getPets")) }
        assertTrue("fetchPet" in error.report(), error.report())
    }

    @Test
    fun `wrong criteria and outputs are reported`() {
        // Pointing the JSON pointer at colour instead of name breaks a criterion or output. The
        // run still returns a result, and its report must mention colour.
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
        val refused = mutableListOf<String>()
        // generateTests calls back with each step's outcome, and steps whose report mentions the
        // licence limit are recorded. Executing each generated test must then throw an
        // AssertionError.
        WorkflowExecutor(workflows, options = ExecutionOptions()).generateTests { outcome, name -> if ("License limit exceeded" in outcome.result.reportString()) refused += name }
            .forEach { test -> assertThrows<AssertionError> { test.executable.execute() } }
        assertEquals(listOf("Arazzo - buyPet - fetchPet", "Arazzo - buyPet - fetchOwner", "Arazzo - buyPet - order"), refused)
    }

    @Test
    fun `the workflow mock serves each step's example`() {
        val spec = shop()
        // Free ports are found by opening and closing a socket. They replace the ports written in
        // the copied sources.
        val port = ServerSocket(0).use { it.localPort }
        val brokerPort = ServerSocket(0).use { it.localPort }
        dir.resolve("pets.openapi.yaml").apply { writeText(readText().replace("18080", "$port")) }
        val orders = dir.resolve("orders.asyncapi.yaml").apply { writeText(readText().replace("19092", "$brokerPort")) }
        val outputDir = dir.resolve("mock").apply { mkdirs() }
        val mapper = ObjectMapper()
        val exchanges = mutableListOf<String>()
        val hook = object : WorkFlowMockHook {
            override fun onRequest(protocol: String, request: String, response: String?) { exchanges += "$protocol $request -> $response" }
        }
        val mock = WorkflowMockRunner(spec, outputDir, listOf(hook))
        try {
            mock.startMocks()
            assertTrue(mock.allMocksStarted())
            // Each file the mock writes is named workflow.step and is read as JSON. The expected
            // keys mean one example per step.
            val examples = outputDir.listFiles()!!.associate { it.nameWithoutExtension to mapper.readTree(it) }
            assertEquals(setOf("buyPet.fetchPet", "buyPet.fetchOwner", "buyPet.order"), examples.keys)
            fun get(path: String) = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:$port$path")).build(), HttpResponse.BodyHandlers.ofString()).body()
            // The criterion on fetchPet holds, and fetchOwner's example request carries fetchPet's answer
            val pet = mapper.readTree(get("/pets/7"))
            assertTrue(pet["available"].booleanValue(), pet.toString())
            // pet["id"] is a JsonNode, so interpolation uses its JSON text. An id of 7 gives
            // /pets/7/owner.
            assertEquals("/pets/${pet["id"]}/owner", examples.getValue("buyPet.fetchOwner").at("/partial/http-request/path").textValue())

            // order's example request carries fetchPet's name, and that request gets order's reply
            val order = examples.getValue("buyPet.order")
            assertEquals(pet["name"], order.at("/request/payload/item"))
            // The AsyncAPI copy, now pointing at the free broker port, is loaded in TEST mode to
            // build a Kafka client for placeOrder.
            val loaded = b_2.c(orders, ExecutionMode.TEST).bY()
            val specification = AsyncSpecificationAPI(loaded.cg(), loaded.ch())
            val api = KafkaScenarioAPI(specification.specification.operations(specification.resolver).first { it.exchange.name() == "placeOrder" }, specification, "localhost:$brokerPort")
            assertTrue(api.sendMessage(MessageValueDTO(payload = parsedJSON(order.at("/request/payload").toString())), eagerSubscription = true).isSuccess())
            // Both payloads are compared as JSON trees, so formatting differences do not count.
            assertEquals(order.at("/reply/payload"), mapper.readTree(api.receiveMessage(null, 15000).payload.toStringLiteral()))

            // The hook must have seen the HTTP call answered with 200, and at least one Kafka
            // exchange that got a reply rather than null.
            assertTrue(exchanges.any { it.startsWith("http GET /pets/7 -> 200 ") } && exchanges.any { it.startsWith("kafka ") && !it.endsWith("-> null") }, exchanges.toString())
        } finally {
            // Runs even when an assertion fails, so the mocks are always closed.
            mock.close()
        }
    }
}
