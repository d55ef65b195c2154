/*
 * Runs Pub/Sub exchanges for one operation: it publishes messages, optionally with a listener on a
 * second topic, and it blocks until a message arrives on a topic. One subscriber thread feeds
 * received messages into an unbounded channel. withSubscription starts that thread on demand and
 * schedules its shutdown afterwards, and a request counter decides which scheduled shutdown
 * actually stops it. Construction reads the project ID and creates subscriptions.
 */
package io.ralraro.googlepubsub.scenario

import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.withTag
import io.ralraro.async.core.a.d.f
import io.ralraro.async.core.a.d.g
import io.ralraro.async.core.a.f.a.c
import io.ralraro.async.core.a.f.a_2
import io.ralraro.async.core.a.f.b
import io.ralraro.async.core.a.g.b_2
import io.ralraro.async.core.constants.read
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value
import io.ralraro.googlepubsub.client.PubSubClient
import io.ralraro.kafka.config.correlates
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

class PubSubScenario(
    override val name: String,
    private val isLoggingEnabled: Boolean,
    private val operationExchange: c,
    override val resolver: Resolver,
    private val ralraroConfig: RalraroConfig,
    override val specification: b_2
) : b() {
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    internal val subscriberThread = AtomicReference<Thread>()
    /**
     * Each withSubscription call increments this count, and a scheduled shutdown acts only if the
     * count it captured is still current. Example: a publish takes count 1 and schedules shutdown
     * in 10 s. A receive 3 s later takes count 2 and schedules shutdown at once, which stops the
     * thread. The first shutdown then sees 2 ≠ 1 and does nothing.
     */
    internal val subscriptionCount = AtomicInteger(0)
    internal val client = PubSubClient(readProjectId(), bt())
    /**
     * The channel is unbounded, so the callback's trySend never fails for lack of space. Messages
     * stay queued across calls until a receive takes them in arrival order.
     */
    internal val messages = Channel<g>(Channel.UNLIMITED)

    /**
     * This block runs after the property initializers above, so client already exists here.
     */
    init {
        client.createSubscriptions(be().bP())
    }

    override fun br(): Boolean = isLoggingEnabled
    override fun be(): c = operationExchange
    override fun bs(): RalraroConfig = ralraroConfig

    override fun a(operationExchange: c): a_2 {
        val value = operationExchange.bS()
        val replyTopic = operationExchange.bT()
        // With a second topic, the listener is started before publishing and kept for 10 s.
        // Without one, the message is published directly.
        return replyTopic?.let {
            // publish catches its own errors, so onError here only sees failures in starting the
            // subscriber. It returns them as a Failure result instead of throwing.
            withSubscription(
                topic = it.bA(),
                block = { publish(value, operationExchange) },
                onError = { e ->
                    val error = e.message ?: "Some error occurred while subscribing to the topic '${it.bA()}'"
                    a_2(
                        result = Result.Failure(error),
                        operationExchange = operationExchange,
                        duration = 0
                    )
                },
                immediate = false
            )
        } ?: publish(value, operationExchange)
    }

    private fun publish(operation: io.ralraro.async.core.a.f.a.b, operationExchange: c): a_2 {
        val value = operation.a(resolver)
        if (br()) consoleLogWithTag("Sending a message on topic '${operation.bA()}':\n${value.a()}", bt())
        // Any exception from the client becomes a Failure carrying the same value. Duration is
        // always 0.
        return try {
            client.publish(operation.bA(), value)
            a_2(
                value,
                result = Result.Success(),
                operationExchange = operationExchange,
                duration = 0
            )
        } catch (e: Exception) {
            val error = e.message ?: "Some error occurred while sending the message"
            a_2(
                value,
                result = Result.Failure(error),
                operationExchange = operationExchange,
                duration = 0
            )
        }
    }

    override fun a(
        operation: io.ralraro.async.core.a.f.a.b,
        expectedCorrelationId: Value?,
        timeout: Long?,
    ): g {
        // Teardown is immediate once waiting ends. Any exception, including the timeout
        // ContractException from receive, is rethrown as a ContractException naming the topic.
        return withSubscription(
            topic = operation.bA(),
            action = { if (br()) consoleLogWithTag("Waiting for a message on topic '${operation.bA()}'...", bt()) },
            block = { receive(operation, expectedCorrelationId, timeout) },
            onError = { e ->
                val error = a_2(
                    result = Result.Failure(e.message ?: "Some error occurred while subscribing to the topic '${operation.bA()}'"),
                    operationExchange = be(),
                    duration = 0
                ).bj()
                throw ContractException(error.bi(), operation.bA())
            },
            immediate = true
        )
    }

    private fun receive(operation: io.ralraro.async.core.a.f.a.b, expectedCorrelationId: Value?, timeout: Long?): g {
        val skipped = mutableListOf<g>()
        val message = runBlocking {
            try {
                // Blocks the caller for up to timeout ms, or 10000 ms when timeout is null, and
                // takes the oldest queued message whose correlation id, when one is expected,
                // equals it. The messages passed over are queued again afterwards.
                withTimeout(timeout ?: 10000) {
                    var next = messages.receive()
                    while (!correlates(operation, next, expectedCorrelationId)) {
                        skipped += next
                        next = messages.receive()
                    }
                    next
                }
            } catch (e: TimeoutCancellationException) {
                throw ContractException("Timeout waiting for a message on topic '${operation.bA()}'")
            } finally {
                skipped.forEach { messages.trySend(it) }
            }
        }
        if (br()) consoleLogWithTag("Received a message on topic '${operation.bA()}':\n${message.a()}", bt())
        return message
    }

    private fun readProjectId(): String {
        return read("PUB_SUB_PROJECT_ID").takeIf { it.isNotEmpty() }
            ?: throw ContractException("No Project ID provided using 'PUB_SUB_PROJECT_ID' as env variable or system property".withTag(bt()))
    }

    private fun startSubscriberListeningTo(topic: String): Thread {
        return client.subscribe(listOf(topic)) { data, attributes ->
            messages.trySend(g(attributes, f.d(data)))
        }
    }

    private fun<T> withSubscription(
        topic: String,
        action: () -> Unit = {},
        onError: (Exception) -> T,
        block: () -> T,
        immediate: Boolean
    ): T {
        // The count is captured so the finally block can tell whether a later call has happened. A
        // subscriber that is already running is kept, whatever topic it was started for.
        val currentCount = subscriptionCount.incrementAndGet()
        return try {
            // reuse the running subscriber or start one for the topic, one caller at a time
            synchronized(subscriberThread) { if (subscriberThread.get() == null) subscriberThread.set(startSubscriberListeningTo(topic)) }
            action()
            block()
        } catch (e: Exception) {
            onError(e)
        } finally {
            // Runs whether block succeeded or failed. The delay is 0 ms for receives and 10000 ms
            // for publishes, so a receive that follows can reuse the thread.
            val delayMs = if (immediate) 0L else 10000L
            scheduler.schedule(Runnable {
                // stop the subscriber only if no later subscription was requested meanwhile
                if (subscriptionCount.get() == currentCount) {
                    subscriberThread.getAndSet(null)?.interrupt()
                }
            }, delayMs, TimeUnit.MILLISECONDS)
        }
    }
}
