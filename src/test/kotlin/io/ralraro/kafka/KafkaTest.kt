/*
 * Starts one KafkaMock for the whole class on a free port, loaded with the orders spec and every
 * example file in orders_examples, and stops it after all tests. One test runs the command-line
 * test command against the mock and expects exit code 0. The other uses the scenario API to get an
 * example's reply, then a reply generated from the schema for an unmatched order, and then send
 * failures for payloads that break the schema.
 */
package io.ralraro.kafka

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.a.g.b_2
import io.ralraro.async.core.api.AsyncSpecificationAPI
import io.ralraro.async.core.api.MessageValueDTO
import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.kafka.api.KafkaScenarioAPI
import io.ralraro.kafka.application.RalraroKafkaCommand
import io.ralraro.kafka.mock.KafkaMock
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import picocli.CommandLine
import java.io.File
import java.net.ServerSocket

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KafkaTest {
    private val spec = File("src/test/resources/orders.asyncapi.yaml")
    private val examples = File("src/test/resources/orders_examples")
    /**
     * Picked once per class instance. The socket is closed before the broker binds the port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var mock: KafkaMock

    @BeforeAll
    fun startMock() {
        mock = KafkaMock.startInMemoryBroker("localhost", listOf(port), mapOf(spec to examples.listFiles()!!.map(ExternalisedExample::fromFile)))
    }

    @AfterAll
    fun stopMock() = mock.stop()

    /**
     * Returns picocli's exit code instead of ending the JVM.
     */
    private fun run(vararg args: String): Int = CommandLine(RalraroKafkaCommand()).execute(*args)

    @Test
    fun `the test command passes against the mock of the same spec`() {
        assertEquals(0, run("test", spec.path, "--broker", "localhost:$port", "--examples", examples.path, "--timeout", "15000"))
    }

    @Test
    fun `the scenario API sends a request and receives the mock's reply, gets one generated from the schema for a request no example holds, and refuses a message that breaks the schema`() {
        val loaded = b_2.c(spec, ExecutionMode.TEST).bY()
        val specification = AsyncSpecificationAPI(loaded.cg(), loaded.ch())
        val operation = specification.specification.operations(specification.resolver).first { it.exchange.name() == "placeOrder" }
        val api = KafkaScenarioAPI(operation, specification, "localhost:$port")

        // Expected to match an example's request, whose reply carries status ACCEPTED and amount
        // 12.5.
        val order = JSONObjectValue(mapOf("id" to NumberValue(10), "item" to StringValue("book"), "amount" to NumberValue(12.5)))
        assertTrue(api.sendMessage(MessageValueDTO(payload = order), eagerSubscription = true).isSuccess())
        val reply = (api.receiveMessage(null, 15000).payload as JSONObjectValue).jsonObject
        assertEquals(StringValue("ACCEPTED"), reply["status"])
        assertEquals(NumberValue(12.5), reply["amount"])

        val unknown = JSONObjectValue(mapOf("id" to NumberValue(11), "item" to StringValue("pen")))
        assertTrue(api.sendMessage(MessageValueDTO(payload = unknown), eagerSubscription = true).isSuccess())
        val generated = (api.receiveMessage(null, 15000).payload as JSONObjectValue).jsonObject
        // Generated content must fit the reply schema's types without repeating the example's
        // status.
        assertTrue(generated["id"] is NumberValue && generated["status"] is StringValue && generated["status"] != StringValue("ACCEPTED"), generated.toString())

        // Each pair swaps one field for a value of the wrong kind, a fractional id or a textual
        // amount, and each send must be refused.
        listOf("id" to NumberValue(10.5), "amount" to StringValue("12.5")).forEach { wrong ->
            val broken = JSONObjectValue(mapOf("id" to NumberValue(10), "item" to StringValue("book")) + wrong)
            assertFalse(api.sendMessage(MessageValueDTO(payload = broken), eagerSubscription = false).isSuccess(), wrong.toString())
        }
    }
}
