/*
 * Talks to the Pub/Sub server named by PUBSUB_EMULATOR_HOST (system property or env var, default
 * localhost:8085) over its HTTP/JSON API. Each topic gets one subscription named
 * "<topic>-subscription" in the project, so every client of the project shares it. subscribe
 * starts a daemon thread that pulls, hands each message to the callback and acknowledges it,
 * until the thread is interrupted. A pull under way when it is interrupted still completes, so the
 * messages the server hands to it are not lost.
 */
package io.ralraro.googlepubsub.client

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.a.d.g
import io.ralraro.core.pattern.ContractException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/**
 * projectId forms every URL and resource path, and tag only names the subscriber thread.
 */
class PubSubClient(private val projectId: String, private val tag: String) {
    private val mapper = ObjectMapper()
    private val http = HttpClient.newHttpClient()
    /**
     * The host is read once here, so a later change of PUBSUB_EMULATOR_HOST only alters the host
     * named in error messages.
     */
    private val baseUrl = "http://${emulatorHost()}/v1/projects/$projectId"

    /**
     * Each distinct topic and its subscription are created. A 409 from either is accepted, so
     * repeating the call for existing resources succeeds.
     */
    fun createSubscriptions(topics: List<String>) {
        topics.distinct().forEach { topic ->
            call("PUT", "topics/$topic", null, allowConflict = true)
            call("PUT", "subscriptions/${subscriptionOf(topic)}", mapOf("topic" to "projects/$projectId/topics/$topic"), allowConflict = true)
        }
    }

    fun publish(topic: String, value: g) {
        // Pub/Sub takes message data as base64 text, so the value's text is encoded here, and one
        // message is published per call.
        val data = Base64.getEncoder().encodeToString(value.aa().toStringLiteral().toByteArray())
        call("POST", "topics/$topic:publish", mapOf("messages" to listOf(mapOf("data" to data, "attributes" to value.Z()))))
    }

    /**
     * The started thread is returned, and the caller stops it by interrupting it. Topics are
     * pulled in turn, up to 10 messages each.
     */
    fun subscribe(topics: List<String>, onMessage: (data: String, attributes: Map<String, String>) -> Unit): Thread {
        val thread = Thread({
            try {
                while (!Thread.currentThread().isInterrupted) {
                    topics.forEach { topic -> pull(subscriptionOf(topic), onMessage) }
                }
            } catch (e: InterruptedException) {
            }
        }, "pubsub-subscriber-$tag")
        // The thread is a daemon, so a subscriber still running does not keep the JVM alive.
        thread.isDaemon = true
        thread.start()
        return thread
    }

    private fun pull(subscription: String, onMessage: (String, Map<String, String>) -> Unit) {
        // When no messages come back, nothing is acknowledged.
        val received = call("POST", "subscriptions/$subscription:pull", mapOf("maxMessages" to 10)).path("receivedMessages")
        if (received.isEmpty) return
        received.forEach { item ->
            val message = item.path("message")
            // Data is decoded from base64 using the platform default charset. Missing data gives
            // an empty string.
            val data = String(Base64.getDecoder().decode(message.path("data").asText("")))
            val attributes = message.path("attributes").fields().asSequence().associate { it.key to it.value.asText() }
            onMessage(data, attributes)
        }
        // All received messages are acknowledged together, after the callback has run for each. If
        // a callback or request throws, nothing is acknowledged and the thread ends, because only
        // InterruptedException is caught.
        call("POST", "subscriptions/$subscription:acknowledge", mapOf("ackIds" to received.map { it.path("ackId").asText() }))
    }

    /**
     * Sends JSON to <baseUrl>/<path> and returns the parsed body, or an empty object when the body
     * is blank. Any 2xx status passes, and so does 409 when allowConflict is set.
     */
    private fun call(method: String, path: String, body: Any?, allowConflict: Boolean = false): JsonNode {
        val request = HttpRequest.newBuilder(URI.create("$baseUrl/$path"))
            .header("Content-Type", "application/json")
            .method(method, HttpRequest.BodyPublishers.ofString(if (body == null) "" else mapper.writeValueAsString(body)))
            .build()
        val response = try {
            // join does not respond to interrupts, which is why a pull in flight completes.
            // Transport errors arrive wrapped in CompletionException and are turned into a
            // ContractException carrying the cause's message.
            http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).join()
        } catch (e: java.util.concurrent.CompletionException) {
            val cause = e.cause ?: e
            throw ContractException("Could not reach Pub/Sub at ${emulatorHost()} ($method $path): ${cause.message ?: cause.javaClass.simpleName}")
        }
        val json = response.body().takeIf { it.isNotBlank() }?.let { mapper.readTree(it) } ?: mapper.createObjectNode()
        if (response.statusCode() in 200..299 || (allowConflict && response.statusCode() == 409)) return json
        // The error text prefers the API's error.message field and otherwise uses the raw body.
        throw ContractException("Pub/Sub $method $path failed (HTTP ${response.statusCode()}): ${json.path("error").path("message").asText(response.body())}")
    }

    /**
     * There is one fixed subscription per topic, e.g. "orders" gives "orders-subscription".
     */
    private fun subscriptionOf(topic: String) = "$topic-subscription"

    /**
     * The system property wins over the environment variable, and blank values are skipped.
     */
    private fun emulatorHost(): String =
        System.getProperty("PUBSUB_EMULATOR_HOST")?.takeIf { it.isNotBlank() }
            ?: System.getenv("PUBSUB_EMULATOR_HOST")?.takeIf { it.isNotBlank() }
            ?: "localhost:8085"
}
