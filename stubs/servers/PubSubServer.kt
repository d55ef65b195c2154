// Stand-in Pub/Sub server (HTTP/JSON, in memory): topics, subscriptions, publish, pull, acknowledge.
//   PUT  /v1/projects/{p}/topics/{t}                     create a topic (409 if it exists)
//   PUT  /v1/projects/{p}/subscriptions/{s}  {"topic"}    create a subscription on an existing topic (409 if it exists)
//   POST /v1/projects/{p}/topics/{t}:publish {"messages":[{"data":base64,"attributes":{}}]} -> {"messageIds":[]}
//   POST /v1/projects/{p}/subscriptions/{s}:pull {"maxMessages"} -> {"receivedMessages":[{"ackId","message"}]}, waits up to 1 s
//   POST /v1/projects/{p}/subscriptions/{s}:acknowledge {"ackIds":[]}
// A message reaches the subscriptions that exist when it is published; pulled messages wait for their ack.
package servers

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

private class Subscription(val topic: String) {
    val queue = LinkedBlockingQueue<Map<String, Any>>()
    val outstanding = ConcurrentHashMap<String, Map<String, Any>>()
}

private val mapper = ObjectMapper()
private val topics = ConcurrentHashMap<String, MutableSet<String>>()
private val subscriptions = ConcurrentHashMap<String, Subscription>()
private val ids = AtomicLong()

fun main() {
    startServer("Pub/Sub stand-in server", "PUBSUB_SERVER_PORT", 8085) { exchange ->
        val path = exchange.requestURI.path.removePrefix("/v1/")
        val (name, action) = path.split(":", limit = 2).let { it[0] to it.getOrNull(1) }
        val body = exchange.requestBody.readBytes().let { if (it.isEmpty()) mapper.createObjectNode() else mapper.readTree(it) }
        val (status, answer) = handle(exchange.requestMethod, name, action, body)
        exchange.reply(status, mapper.writeValueAsString(answer))
    }
}

private fun handle(method: String, name: String, action: String?, body: JsonNode): Pair<Int, Any> {
    val isTopic = Regex("projects/[^/]+/topics/[^/]+").matches(name)
    val isSubscription = Regex("projects/[^/]+/subscriptions/[^/]+").matches(name)
    return when {
        isTopic && method == "PUT" && action == null ->
            if (topics.putIfAbsent(name, ConcurrentHashMap.newKeySet()) == null) 200 to mapOf("name" to name)
            else error(409, "Topic already exists: $name")
        isTopic && action == "publish" -> {
            val subs = topics[name] ?: return error(404, "Topic not found: $name")
            val messageIds = body.path("messages").map { message ->
                val id = ids.incrementAndGet().toString()
                // The stored message has no publishTime field, unlike the real Pub/Sub service,
                // which stamps a publish time on every message it accepts.
                val stored = mapOf(
                    "data" to message.path("data").asText(""),
                    "attributes" to message.path("attributes").fields().asSequence().associate { it.key to it.value.asText() },
                    "messageId" to id,
                )
                subs.forEach { subscriptions[it]?.queue?.add(stored) }
                id
            }
            println("Published ${messageIds.size} message(s) to $name")
            200 to mapOf("messageIds" to messageIds)
        }
        isSubscription && method == "PUT" && action == null -> {
            val topic = body.path("topic").asText()
            val subs = topics[topic] ?: return error(404, "Topic not found: $topic")
            if (subscriptions.putIfAbsent(name, Subscription(topic)) != null) return error(409, "Subscription already exists: $name")
            subs.add(name)
            200 to mapOf("name" to name, "topic" to topic)
        }
        isSubscription && action == "pull" -> {
            val sub = subscriptions[name] ?: return error(404, "Subscription not found: $name")
            val max = body.path("maxMessages").asInt(10).coerceAtLeast(1)
            val first = sub.queue.poll(1, TimeUnit.SECONDS)
            val pulled = if (first == null) emptyList() else listOf(first) + buildList { sub.queue.drainTo(this, max - 1) }
            200 to mapOf("receivedMessages" to pulled.map { message ->
                val ackId = "ack-${ids.incrementAndGet()}"
                // A pulled message that is never acknowledged stays in this map and is not
                // delivered again, unlike the real Pub/Sub service, which redelivers it once its
                // acknowledgement deadline passes.
                sub.outstanding[ackId] = message
                mapOf("ackId" to ackId, "message" to message)
            })
        }
        isSubscription && action == "acknowledge" -> {
            val sub = subscriptions[name] ?: return error(404, "Subscription not found: $name")
            body.path("ackIds").forEach { sub.outstanding.remove(it.asText()) }
            200 to emptyMap<String, Any>()
        }
        else -> error(404, "Unknown request: $method /v1/$name${action?.let { ":$it" } ?: ""}")
    }
}

private fun error(status: Int, message: String): Pair<Int, Any> = status to mapOf("error" to mapOf("code" to status, "message" to message))
