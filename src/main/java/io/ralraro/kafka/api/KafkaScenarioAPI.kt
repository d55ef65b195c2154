/*
 * Exposes one async operation of a specification as a Kafka scenario, sending on the exchange's
 * send operation and receiving on its reply operation. The KafkaScenario is built lazily on first
 * use from the operation's exchange, the specification's resolver, a single connection string and
 * the given consumer and producer properties, and later sends and receives reuse that same
 * scenario.
 */
package io.ralraro.kafka.api

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.message.Message
import io.ralraro.async.core.internal.message.MessageContent
import io.ralraro.async.core.api.AsyncScenarioAPI
import io.ralraro.async.core.api.AsyncSpecificationAPI
import io.ralraro.async.core.api.MessageValueDTO
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.Value
import io.ralraro.kafka.internal.runner.KafkaTestRunner
import io.ralraro.kafka.config.KafkaExternalConfig
import io.ralraro.kafka.config.KafkaScenario
import java.util.Properties

class KafkaScenarioAPI(
    override val operation: OperationDTO,
    override val specificationApi: AsyncSpecificationAPI,
    private val connectionString: String,
    private val consumerProperties: Properties = Properties(),
    private val producerProperties: Properties = Properties()
) : AsyncScenarioAPI {
    /**
     * Lazy, so constructing this API does not build the scenario; it runs with a KafkaTestRunner
     * in ExecutionMode.NONE and a default RalraroConfig.
     */
    private val scenario: KafkaScenario by lazy {
        KafkaScenario(
            operation.exchange.name(),
            operation.exchange,
            specificationApi.resolver,
            true,
            RalraroConfig(),
            specificationApi.specification,
            KafkaTestRunner(ExecutionMode.NONE),
            setOf(connectionString),
            setOf("kafka"),
            KafkaExternalConfig(consumerProperties, producerProperties)
        )
    }

    override fun sendMessage(message: MessageValueDTO, eagerSubscription: Boolean): Result {
        val sendMessage: Message = Message(
            "TODO", MessageContent(
                message.headers, message.payload
            )
        )
        // Copies the exchange's send operation with only its message replaced by the caller's
        // headers and payload.
        val sendOperation = operation.exchange.sendOperation()
            .copy(
                message = sendMessage,
            )

        // The reply operation is only subscribed to up front when eager subscription is requested
        return scenario.send(
            operation.exchange.copy(sendOperation, operation.exchange.replyOperation().takeIf { eagerSubscription })
        ).toResult()
    }

    /**
     * Throws IllegalStateException when the operation has no reply operation;
     * expectedCorrelationId and timeout may be null and are passed straight to the scenario.
     */
    override fun receiveMessage(expectedCorrelationId: Value?, timeout: Long?): MessageValueDTO {
        val replyOperation = operation.exchange.replyOperation()
            ?: throw IllegalStateException("No reply operation found")

        val receivedMessage: MessageContent = scenario.receive(replyOperation, expectedCorrelationId, timeout)
        return MessageValueDTO(receivedMessage.headers(), receivedMessage.payload())
    }

    override fun close() = scenario.close()
}
