/*
 * An in-memory Kafka mock: a real single-node Kafka broker (KRaft, broker and controller in one,
 * running in this JVM with its log in a temporary directory) that holds the topics of the given
 * AsyncAPI specs and answers each incoming message. A message matching an example's request gets
 * the example's reply; otherwise a message that fits its operation's schema gets the reply
 * operation's message, carrying the request's correlation id.
 */
package io.ralraro.kafka.mock

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.internal.mock.MockHookAdapter
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.a.f.a.c
import io.ralraro.async.core.a.g.b_2
import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.async.core.internal.message.MessageContent
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.config.consumerProperties
import io.ralraro.kafka.config.correlationValue
import io.ralraro.kafka.config.describe
import io.ralraro.kafka.config.fromRecord
import io.ralraro.kafka.config.generateContent
import io.ralraro.kafka.config.producerProperties
import io.ralraro.kafka.config.toRecord
import io.ralraro.kafka.config.validate
import io.ralraro.kafka.config.withCorrelation
import kafka.server.KafkaConfig
import kafka.server.KafkaRaftServer
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.errors.WakeupException
import org.apache.kafka.common.utils.Time
import org.apache.kafka.metadata.storage.Formatter
import org.apache.kafka.server.common.Feature
import org.apache.kafka.server.common.MetadataVersion
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.Optional
import java.util.Properties

/**
 * Built only through startInMemoryBroker, which starts the broker and creates the topics before
 * calling start. Each instance owns the broker, its temporary log directory, one producer and one
 * consumer, and stop releases all of them.
 */
class KafkaMock private constructor(
    private val server: KafkaRaftServer,
    private val logDir: File,
    val bootstrapServers: String,
    private val specs: List<LoadedSpec>,
    private val examples: List<ExternalisedExample>,
    private val workflowMockHooks: List<MockHookAdapter>,
) {
    /**
     * Pairs a spec's resolver with the exchanges read from that spec. The code reads the listening
     * topic from each exchange's sendOperation and the answering topic from its replyOperation.
     */
    private class LoadedSpec(val resolver: Resolver, val exchanges: List<c>)

    /**
     * Used only from the listener thread inside answer. stop closes it only after joining that
     * thread.
     */
    private val producer = KafkaProducer<String, String>(producerProperties(bootstrapServers, Properties()))
    /**
     * Once start has run, only the listener thread polls this consumer, apart from wakeup in stop,
     * which KafkaConsumer allows from another thread. It is closed in listen's finally block, not
     * in stop.
     */
    private val consumer = KafkaConsumer<String, String>(consumerProperties(bootstrapServers, Properties()))
    /**
     * Volatile so the listener thread sees the write made by stop. The loop reads it once per
     * poll.
     */
    @Volatile
    private var running = true
    /**
     * Created with the instance but started only at the end of start, after the consumer is
     * assigned and positioned.
     */
    private val listener = Thread(::listen, "kafka-mock-listener")

    private fun start(): KafkaMock {
        // distinct makes sure a topic shared by several exchanges is assigned only once.
        val topics = specs.flatMap { spec -> spec.exchanges.map { it.sendOperation().topic } }.distinct()
        val partitions = topics.flatMap { topic -> consumer.partitionsFor(topic).map { TopicPartition(topic, it.partition()) } }
        // Assigning partitions directly, instead of subscribing through a group, means no group
        // rebalance has to finish before the first poll returns records.
        consumer.assign(partitions)
        consumer.seekToBeginning(partitions)
        // position makes each lazy seek resolve to a concrete offset now, so the starting offsets
        // are settled before the listener thread begins.
        partitions.forEach { consumer.position(it) }
        listener.start()
        return this
    }

    /**
     * Runs on the listener thread until stop clears running or wakes the consumer. A
     * WakeupException is the normal way out and is swallowed. A failure while answering one record
     * is logged and the loop goes on to the next record.
     */
    private fun listen() {
        try {
            while (running) {
                // Each poll waits at most 200 ms, which bounds how long a cleared running flag can
                // go unnoticed.
                for (record in consumer.poll(Duration.ofMillis(200))) {
                    runCatching { answer(record.topic(), fromRecord(record)) }
                        .onFailure { consoleLog("Could not answer a message on topic '${record.topic()}': ${exceptionCauseMessage(it)}") }
                }
            }
        } catch (_: WakeupException) {
        } finally {
            // Closed on the thread that polled it, because KafkaConsumer must not be used from two
            // threads at once.
            consumer.close()
        }
    }

    /**
     * Sends at most one reply per message. The first example whose topic and request match is used
     * even if the message breaks the schema. Otherwise the first exchange on this topic whose
     * validation passes is answered, and then the method returns. For example, a message with no
     * matching example that fails validation for every exchange on the topic gets no reply, and
     * the hooks receive null.
     */
    private fun answer(topic: String, request: MessageContent) {
        consoleLog("Received a message on topic '$topic':\n${describe(request)}")
        // An example without a request never matches, because the let yields null and null == true
        // is false.
        val example = examples.firstOrNull { it.requestTopic == topic && it.request?.let { req -> sameMessage(req, request) } == true }
        for (spec in specs) {
            for (exchange in spec.exchanges.filter { it.sendOperation().topic == topic }) {
                val operation = exchange.sendOperation()
                val reply = exchange.replyOperation()
                val check = validate(operation, request, spec.resolver)
                // Validation runs for every exchange, but its result only decides the outcome when
                // no example matched.
                if (example == null && !check.isSuccess()) {
                    consoleLog("The message does not match operation '${exchange.name()}':\n${check.reportString()}")
                    continue
                }
                // The example's reply topic comes before the reply operation's topic. If neither
                // exists, continue moves on to the next exchange on the same topic instead of
                // giving up.
                val replyTopic = example?.replyTopic ?: reply?.topic ?: continue
                // Without an example, the reply uses the reply operation's message content, or
                // else content generated from that operation with the spec's resolver. It is a var
                // because the correlation step may replace it.
                var content = example?.reply ?: reply?.let { it.message?.content ?: generateContent(it, spec.resolver) } ?: continue
                // The id is read from the request as the send operation describes it. It is
                // written into the content, example replies included, only when there is a reply
                // operation to say where it goes.
                val correlationId = correlationValue(operation, request)
                if (reply != null && correlationId != null) content = withCorrelation(reply, content, correlationId)
                // get() blocks until the broker acknowledges the record, so the log line and hooks
                // below run only once the reply is on the topic. A send failure is thrown out of
                // answer and then logged by listen.
                producer.send(toRecord(replyTopic, content)).get()
                consoleLog("Replied on topic '$replyTopic'" + (example?.let { " with example '${it.name}'" } ?: "") + ":\n${describe(content)}")
                workflowMockHooks.forEach { it.onMockExchange("kafka", describe(request), describe(content)) }
                return
            }
        }
        // Reached when no exchange produced a reply, including when no exchange uses this topic.
        // The hooks get a null response.
        workflowMockHooks.forEach { it.onMockExchange("kafka", describe(request), null) }
    }

    /**
     * Order matters. running is cleared and the consumer woken so the listener leaves poll. join
     * then waits up to 10 s for it to close the consumer. Next the producer is closed. Finally the
     * broker is shut down and awaited before its log directory is deleted.
     */
    fun stop() {
        running = false
        consumer.wakeup()
        listener.join(10000)
        producer.close()
        server.shutdown()
        server.awaitShutdown()
        logDir.deleteRecursively()
    }

    companion object {
        /**
         * Used only by sameMessage to parse payloads as JSON trees.
         */
        private val mapper = ObjectMapper()

        /**
         * Each key of examples is a spec file loaded in MOCK mode. All the example lists are
         * merged into one list, so an example matches by its request topic whichever spec it came
         * with. An empty port list falls back to 9092. The first port becomes the bootstrap
         * address used for topic creation, the producer and the consumer.
         */
        fun startInMemoryBroker(
            host: String,
            port: List<Int>,
            examples: Map<File, List<ExternalisedExample>>,
            workflowMockHooks: List<MockHookAdapter> = emptyList(),
        ): KafkaMock {
            val specs = examples.keys.map { file ->
                val loaded = b_2.c(file, ExecutionMode.MOCK).bY()
                val resolver = loaded.cg()
                LoadedSpec(resolver, loaded.ch().b(resolver))
            }
            val ports = port.ifEmpty { listOf(9092) }
            val logDir = Files.createTempDirectory("ralraro-kafka-mock").toFile()
            val server = startBroker(host, ports, logDir)
            val bootstrapServers = "$host:${ports.first()}"
            // Both send and reply topics are created before start, so partitionsFor finds the send
            // topics and replies can be produced.
            createTopics(bootstrapServers, specs.flatMap { spec -> spec.exchanges.flatMap { listOfNotNull(it.sendOperation().topic, it.replyOperation()?.topic) } })
            consoleLog("Kafka mock started on ${ports.joinToString(", ") { "$host:$it" }}")
            return KafkaMock(server, logDir, bootstrapServers, specs, examples.values.flatten(), workflowMockHooks).start()
        }

        private fun startBroker(host: String, ports: List<Int>, logDir: File): KafkaRaftServer {
            // Port 0 lets the OS choose a free port. The socket is closed at once so the broker
            // can bind that port.
            val controllerPort = ServerSocket(0).use { it.localPort }
            val listeners = ports.mapIndexed { index, port -> "${listenerName(index)}://$host:$port" }
            val props = Properties().apply {
                put("process.roles", "broker,controller")
                put("node.id", "1")
                put("controller.quorum.voters", "1@$host:$controllerPort")
                put("controller.listener.names", "CONTROLLER")
                put("listeners", (listeners + "CONTROLLER://$host:$controllerPort").joinToString(","))
                // The controller listener is left out of the advertised listeners, so clients are
                // told only about the client ports.
                put("advertised.listeners", listeners.joinToString(","))
                put("inter.broker.listener.name", listenerName(0))
                put("listener.security.protocol.map", (ports.indices.map { listenerName(it) } + "CONTROLLER").joinToString(",") { "$it:PLAINTEXT" })
                put("log.dirs", logDir.absolutePath)
                // With a single broker, every internal topic must have replication factor and
                // minimum ISR set to 1, or those topics could never be created. A zero initial
                // rebalance delay lets consumer groups start at once.
                put("offsets.topic.replication.factor", "1")
                put("transaction.state.log.replication.factor", "1")
                put("transaction.state.log.min.isr", "1")
                put("share.coordinator.state.topic.replication.factor", "1")
                put("share.coordinator.state.topic.min.isr", "1")
                put("group.initial.rebalance.delay.ms", "0")
            }
            // The false argument turns off logging of the config values.
            val config = KafkaConfig.fromProps(props, false)
            // Formats the log directory as `kafka-storage format` would
            Formatter()
                .setPrintStream(System.err)
                .setNodeId(1)
                .setClusterId(Uuid.randomUuid().toString())
                .setDirectories(listOf(logDir.absolutePath))
                .setMetadataLogDirectory(Optional.of(logDir.absolutePath))
                .setReleaseVersion(MetadataVersion.LATEST_PRODUCTION)
                .setSupportedFeatures(Feature.PRODUCTION_FEATURES)
                .setControllerListenerName("CONTROLLER")
                .run()
            // KafkaRaftServer needs a log directory already formatted with a cluster id and node
            // id, which is why the formatter runs before the server is built.
            return KafkaRaftServer(config, Time.SYSTEM).also { it.startup() }
        }

        /**
         * Index 0 keeps the name PLAINTEXT, which is also the inter-broker listener. Later ports
         * get PLAINTEXT1, PLAINTEXT2, and so on.
         */
        private fun listenerName(index: Int) = if (index == 0) "PLAINTEXT" else "PLAINTEXT$index"

        /**
         * Creates only the topics that do not exist yet, each with one partition and replication
         * factor 1, and blocks until all are created. Duplicates are removed first.
         */
        private fun createTopics(bootstrapServers: String, topics: List<String>) {
            Admin.create(mapOf<String, Any>(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers)).use { admin ->
                val missing = topics.distinct() - admin.listTopics().names().get()
                admin.createTopics(missing.map { NewTopic(it, 1, 1.toShort()) }).all().get()
            }
        }

        /**
         * Payloads are compared as JSON trees when both parse, so key order and spacing are
         * ignored; otherwise they are compared as plain strings. Every expected header must be
         * present with an equal value, and extra headers are allowed. For example, expected
         * {"id":10} matches an actual { "id" : 10 } that carries one more header.
         */
        private fun sameMessage(expected: MessageContent, actual: MessageContent): Boolean {
            val (left, right) = expected.payload().toStringLiteral() to actual.payload().toStringLiteral()
            val samePayload = runCatching { mapper.readTree(left) == mapper.readTree(right) }.getOrDefault(left == right)
            return samePayload && expected.headers().all { (key, value) -> actual.headers()[key] == value }
        }
    }
}
