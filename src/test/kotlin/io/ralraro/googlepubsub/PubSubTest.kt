/*
 * Runs the Pub Sub scenario API against a server started in this JVM by reflection, on a free port
 * that is also set as the emulator host. It publishes an order, publishes the accepted reply
 * through a separate client, and checks several receives. These include a message published after
 * a receive timed out, and correlation filtering that leaves another reply queued. It ends with
 * PubSubFeature, which must throw once the project id property is set to an empty string.
 */
package io.ralraro.googlepubsub

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.a.d.g
import io.ralraro.async.core.a.g.b_2
import io.ralraro.async.core.api.AsyncSpecificationAPI
import io.ralraro.async.core.api.MessageValueDTO
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.googlepubsub.api.GooglePubSubScenarioAPI
import io.ralraro.googlepubsub.client.PubSubClient
import io.ralraro.googlepubsub.feature.PubSubFeature
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.net.ServerSocket

class PubSubTest {
    private val spec = File("src/test/resources/orders.asyncapi.yaml")

    @Test
    fun `the scenario API publishes through the Pub Sub server and receives on the reply topic`() {
        val port = ServerSocket(0).use { it.localPort }
        // These are system properties, not environment variables, and they stay set for the rest
        // of the JVM, so later tests in the same JVM see them.
        System.setProperty("PUBSUB_SERVER_PORT", port.toString())
        System.setProperty("PUBSUB_EMULATOR_HOST", "localhost:$port")
        System.setProperty("PUB_SUB_PROJECT_ID", "shop")
        // Invokes the static main of the Kotlin file class servers.PubSubServerKt. main must
        // return after starting the server for the test to go on.
        Class.forName("servers.PubSubServerKt").getMethod("main").invoke(null)

        val loaded = b_2.c(spec, ExecutionMode.TEST).bY()
        val specification = AsyncSpecificationAPI(loaded.cg(), loaded.ch())
        val placeOrder = GooglePubSubScenarioAPI(specification.specification.operations(specification.resolver).first { it.exchange.name() == "placeOrder" }, specification)
        val order = JSONObjectValue(mapOf("id" to NumberValue(10), "item" to StringValue("book")))
        assertTrue(placeOrder.sendMessage(MessageValueDTO(payload = order), eagerSubscription = true).isSuccess())
        val accepted = JSONObjectValue(mapOf("id" to NumberValue(10), "status" to StringValue("ACCEPTED")))
        val publisher = PubSubClient("shop", "test")
        publisher.publish("order-accepted", g(emptyMap(), accepted))
        assertEquals(StringValue("ACCEPTED"), (placeOrder.receiveMessage(null, 10000).payload as JSONObjectValue).jsonObject["status"])

        // a message published right after a receive timed out reaches the next receive
        assertThrows<ContractException> { placeOrder.receiveMessage(null, 500) }
        publisher.publish("order-accepted", g(emptyMap(), accepted))
        assertEquals(accepted, placeOrder.receiveMessage(null, 10000).payload)

        // a receive that expects a correlation id passes over another exchange's reply, which stays queued
        val other = JSONObjectValue(mapOf("id" to NumberValue(11), "status" to StringValue("ACCEPTED")))
        publisher.publish("order-accepted", g(emptyMap(), other))
        publisher.publish("order-accepted", g(emptyMap(), accepted))
        // The expected correlation id 10 matches accepted's id. So other, with id 11 and published
        // first, is passed over and must still be there for the next receive.
        assertEquals(accepted, placeOrder.receiveMessage(NumberValue(10), 10000).payload)
        assertEquals(other, placeOrder.receiveMessage(null, 10000).payload)
        assertEquals(1, PubSubFeature.from(spec, ExecutionMode.TEST, false, RalraroConfig()).q().size)

        // Set after the feature was read above, so only the next from call sees it.
        System.setProperty("PUB_SUB_PROJECT_ID", "")
        assertThrows<ContractException> { PubSubFeature.from(spec, ExecutionMode.TEST, false, RalraroConfig()) }
    }
}
