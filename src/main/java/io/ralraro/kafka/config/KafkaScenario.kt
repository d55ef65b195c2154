/*
 * Runs one async exchange against a Kafka broker: send publishes the send operation's message to
 * its topic (subscribing first to the reply topic when the exchange has one), receive waits for a
 * message on an operation's topic, optionally with a given correlation id, and checks it against
 * the operation's schema.
 */
package io.ralraro.kafka.config

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.async.core.a.d.f
import io.ralraro.async.core.a.f.a.b
import io.ralraro.async.core.a.f.a.c
import io.ralraro.async.core.a.g.b_2
import io.ralraro.async.core.api.CorrelationLocation
import io.ralraro.async.core.internal.message.MessageContent
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.internal.runner.KafkaTestRunner
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import java.io.Closeable
import java.time.Duration
import java.util.Properties
import java.util.UUID

/**
 * Pairs the content that was sent, or generated for sending, with the outcome. The content is kept
 * even when the outcome is a failure.
 */
class KafkaSendResult(val content: MessageContent?, private val result: Result) {
    fun toResult(): Result = result
}

/**
 * Each topic gets its own consumer, created on first use and kept until close. The producer is
 * created on the first send.
 */
class KafkaScenario(
    val name: String,
    private val exchange: c,
    private val resolver: Resolver,
    private val isLoggingEnabled: Boolean,
    private val ralraroConfig: RalraroConfig,
    private val specification: b_2,
    private val runner: KafkaTestRunner,
    private val servers: Set<String>,
    private val protocols: Set<String>,
    private val externalConfig: KafkaExternalConfig,
) : Closeable {
    private val bootstrapServers = servers.joinToString(",") { it.substringAfter("://") }
    /**
     * Entries in extra producer properties override the defaults set in producerProperties.
     */
    private val producer by lazy { KafkaProducer<String, String>(producerProperties(bootstrapServers, externalConfig.producerProperties)) }
    /**
     * Entries are keyed by topic and accessed only while holding this map's monitor, in subscribe
     * and close.
     */
    private val consumers = mutableMapOf<String, KafkaConsumer<String, String>>()

    /**
     * Uses the operation's own message content, or generates one from its patterns, and validates
     * it against the operation's schema before anything is sent. Exceptions from subscribing or
     * producing become a Failure carrying their message.
     */
    fun send(exchange: c): KafkaSendResult {
        val operation = exchange.sendOperation()
        val content = operation.message?.content ?: generateContent(operation, resolver)
        val check = validate(operation, content, resolver)
        // Content that fails its own schema is reported and not sent.
        if (!check.isSuccess()) return KafkaSendResult(content, check)
        return try {
            // The reply consumer is positioned at the end before sending, so a reply produced by
            // this send cannot slip past it.
            exchange.replyOperation()?.let { subscribe(it.topic, fromStart = false) }
            log("Sending a message on topic '${operation.topic}':\n${describe(content)}")
            // get() blocks until the broker acknowledges, so send errors surface here.
            producer.send(toRecord(operation.topic, content)).get()
            KafkaSendResult(content, Result.Success())
        } catch (e: Exception) {
            KafkaSendResult(content, Result.Failure(e.message ?: "Some error occurred while sending the message"))
        }
    }

    /**
     * Waits up to timeout ms (10000 when null) for a message on the operation's topic whose
     * correlation id, when one is expected, equals it; throws a ContractException on timeout or
     * when the message does not match the operation's schema.
     */
    fun receive(operation: b, expectedCorrelationId: Value?, timeout: Long?): MessageContent {
        // With an expected correlation id the topic is read from the beginning, in case the reply
        // is already there; otherwise only new messages count. An existing consumer for the topic
        // is reused with its current position, and fromStart is then ignored.
        val consumer = subscribe(operation.topic, fromStart = expectedCorrelationId != null)
        log("Waiting for a message on topic '${operation.topic}'...")
        // Each poll waits up to 200 ms, so the loop can end up to about that much after the
        // deadline.
        val deadline = System.currentTimeMillis() + (timeout ?: 10000)
        while (System.currentTimeMillis() < deadline) {
            for (record in consumer.poll(Duration.ofMillis(200))) {
                val content = fromRecord(record)
                // Non-matching messages are still consumed, so a later receive on the same topic
                // does not see them.
                if (!correlates(operation, content, expectedCorrelationId)) continue
                log("Received a message on topic '${operation.topic}':\n${describe(content)}")
                val result = validate(operation, content, resolver)
                // The first correlating message decides the result, and a schema mismatch fails at
                // once instead of waiting for another message.
                if (!result.isSuccess()) throw ContractException(result.reportString())
                return content
            }
        }
        throw ContractException("Timeout waiting for a message on topic '${operation.topic}'")
    }

    /**
     * The contract test of this exchange: sends its message and, when it has a reply operation,
     * waits for a reply carrying the sent correlation id that matches the reply schema.
     */
    fun test(timeout: Long?): Result {
        // When there is no reply operation, the send result is the whole outcome.
        val sent = send(exchange)
        val result = sent.toResult()
        val reply = exchange.replyOperation() ?: return result
        if (!result.isSuccess()) return result
        // The id is read from the content actually sent, so a generated value is the one awaited.
        // If the sent message has no id, receive accepts any message.
        val correlationId = sent.content?.let { correlationValue(exchange.sendOperation(), it) }
        return try {
            receive(reply, correlationId, timeout)
            Result.Success()
        } catch (e: Exception) {
            // Timeouts and schema mismatches from receive become a Failure built from the
            // exception.
            Result.Failure(exceptionCauseMessage(e))
        }
    }

    /**
     * Consumers are closed under the same lock that subscribe takes, and then the producer is
     * closed.
     */
    override fun close() {
        synchronized(consumers) { consumers.values.forEach { it.close() } }
        producer.close()
    }

    private fun subscribe(topic: String, fromStart: Boolean): KafkaConsumer<String, String> = synchronized(consumers) {
        consumers.getOrPut(topic) {
            val consumer = KafkaConsumer<String, String>(consumerProperties(bootstrapServers, externalConfig.consumerProperties))
            // When the broker knows no partitions, the consumer falls back to a group
            // subscription, whose start comes from auto.offset.reset (earliest here).
            val partitions = consumer.partitionsFor(topic).orEmpty().map { TopicPartition(topic, it.partition()) }
            if (partitions.isEmpty()) {
                consumer.subscribe(listOf(topic))
            } else {
                // Assigned directly and positioned now, so a message sent right after is not missed
                consumer.assign(partitions)
                if (fromStart) consumer.seekToBeginning(partitions) else consumer.seekToEnd(partitions)
                // position() forces the lazy seek to resolve now, fixing the offset before any
                // message is sent.
                partitions.forEach { consumer.position(it) }
            }
            consumer
        }
    }

    private fun log(text: String) {
        if (isLoggingEnabled) consoleLog(text)
    }
}

/**
 * Shared JSON mapper for the helper functions below.
 */
private val mapper = ObjectMapper()

/**
 * extra is applied last, so its entries override the servers and serializers.
 */
internal fun producerProperties(bootstrapServers: String, extra: Properties) = Properties().apply {
    put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
    put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer::class.java.name)
    put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer::class.java.name)
    putAll(extra)
}

internal fun consumerProperties(bootstrapServers: String, extra: Properties) = Properties().apply {
    put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
    // A random group per consumer means there are no committed offsets to resume from. Auto commit
    // is off, so none are written.
    put(ConsumerConfig.GROUP_ID_CONFIG, "ralraro-kafka-${UUID.randomUUID()}")
    put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
    // This only applies where no explicit seek happened, i.e. the subscribe fallback.
    put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
    put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer::class.java.name)
    put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer::class.java.name)
    putAll(extra)
}

/**
 * The record has no key, and each header is sent as UTF-8 bytes.
 */
internal fun toRecord(topic: String, content: MessageContent): ProducerRecord<String, String> =
    ProducerRecord<String, String>(topic, null, content.payload().toStringLiteral()).apply {
        content.headers().forEach { (key, value) -> headers().add(key, value.toByteArray()) }
    }

/**
 * A null header value becomes an empty string, and a null record value is replaced by an empty
 * string before f.d.
 */
internal fun fromRecord(record: ConsumerRecord<String, String>): MessageContent =
    MessageContent(
        record.headers().associate { it.key() to String(it.value() ?: ByteArray(0)) },
        f.d(record.value() ?: "")
    )

/**
 * The header line appears only when headers exist, e.g. "headers: {k=v}" on one line followed by
 * the payload text.
 */
internal fun describe(content: MessageContent): String =
    (if (content.headers().isEmpty()) "" else "headers: ${content.headers()}\n") + content.payload().toStringLiteral()

/**
 * Checks the payload, and the headers when the operation declares them, against its schema.
 */
internal fun validate(operation: b, content: MessageContent, resolver: Resolver): Result {
    // Both parts are checked, and a payload failure is reported in preference to a header failure.
    val payload = operation.payloadPattern.matches(content.payload(), resolver)
    // An operation without a headers pattern accepts any headers.
    val headers = operation.headersPattern?.matches(headersValue(content), resolver) ?: Result.Success()
    return if (!payload.isSuccess()) payload else headers
}

/**
 * Header values come from the generated JSON object, with scalars as their text and nested values
 * as JSON text, e.g. {"id":5} gives id to "5".
 */
internal fun generateContent(operation: b, resolver: Resolver): MessageContent {
    val payload = operation.payloadPattern.generate(resolver)
    val headers = operation.headersPattern?.generate(resolver)?.let { textMap(mapper.readTree(it.toStringLiteral())) } ?: emptyMap()
    return MessageContent(headers, payload)
}

/**
 * Returns null when the operation lacks a pointer or location, or when the pointer finds nothing.
 * Scalars come back as StringValue of their text, so 42 becomes "42", while objects and arrays go
 * through f.d.
 */
internal fun correlationValue(operation: b, content: MessageContent): Value? {
    val pointer = operation.correlationJsonPointer ?: return null
    val node = when (operation.correlationLocation ?: return null) {
        // The headers become a JSON object of strings, so the same pointer syntax works, e.g.
        // "/correlationId".
        CorrelationLocation.HEADER -> mapper.valueToTree<JsonNode>(content.headers())
        CorrelationLocation.PAYLOAD -> mapper.readTree(content.payload().toStringLiteral())
    }.at(pointer)
    return when {
        node.isMissingNode -> null
        node.isValueNode -> StringValue(node.asText())
        else -> f.d(node.toString())
    }
}

/**
 * Whether the message carries the expected correlation value; with none expected, every message does.
 */
internal fun correlates(operation: b, content: MessageContent, expected: Value?): Boolean =
    expected == null || correlationValue(operation, content)?.let(::plainText) == plainText(expected)

/**
 * Puts the given correlation value at the operation's correlation pointer of the message.
 */
internal fun withCorrelation(operation: b, content: MessageContent, value: Value): MessageContent {
    // Without a pointer or location, the content is returned unchanged.
    val pointer = JsonPointer.compile(operation.correlationJsonPointer ?: return content)
    // Only the pointer's last segment names the header, so "/meta/id" sets the header "id".
    val key = pointer.last()?.matchingProperty ?: return content
    val text = plainText(value)
    return when (operation.correlationLocation ?: return content) {
        CorrelationLocation.HEADER -> MessageContent(content.headers() + (key to text), content.payload())
        CorrelationLocation.PAYLOAD -> {
            val tree = mapper.readTree(content.payload().toStringLiteral())
            // If the target's parent is not an object, the content is returned unchanged.
            val parent = tree.at(pointer.head()) as? ObjectNode ?: return content
            val original = parent.get(key)
            // An existing non-text value is replaced by the text parsed as JSON, so a number stays
            // a number; otherwise the value is stored as a string. Text that is not JSON makes
            // readTree throw in the first branch.
            if (original != null && !original.isTextual) parent.set<JsonNode>(key, mapper.readTree(text)) else parent.put(key, text)
            MessageContent(content.headers(), f.d(tree.toString()))
        }
    }
}

/**
 * Removes double quotes present at both ends, e.g. "\"abc\"" becomes abc, so quoted and unquoted
 * forms compare equal.
 */
internal fun plainText(value: Value): String = value.toStringLiteral().removeSurrounding("\"")

/**
 * The headers as a JSON object of strings, which is the shape the headers pattern is matched
 * against.
 */
private fun headersValue(content: MessageContent): Value =
    JSONObjectValue(content.headers().mapValues { StringValue(it.value) })

private fun textMap(node: JsonNode): Map<String, String> =
    node.fields().asSequence().associate { (key, value) -> key to (if (value.isValueNode) value.asText() else value.toString()) }
