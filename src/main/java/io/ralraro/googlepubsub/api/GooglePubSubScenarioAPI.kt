/*
 * Adapts one async operation to Pub/Sub: sending builds a request from the DTO's headers and
 * payload and passes it to the scenario, while receiving waits for a message on the operation's
 * bM() and turns it back into a DTO. The PubSubScenario is created lazily on the first send or
 * receive, so its project ID lookup and subscription creation do not run when this object is
 * constructed.
 */
package io.ralraro.googlepubsub.api

import io.ralraro.async.core.a.d.d
import io.ralraro.async.core.a.d.g
import io.ralraro.async.core.api.AsyncScenarioAPI
import io.ralraro.async.core.api.AsyncSpecificationAPI
import io.ralraro.async.core.api.MessageValueDTO
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.Value
import io.ralraro.googlepubsub.scenario.PubSubScenario

class GooglePubSubScenarioAPI(
    override val operation: OperationDTO,
    override val specificationApi: AsyncSpecificationAPI
) : AsyncScenarioAPI {
    /**
     * The scenario is built with logging always on and a fresh default RalraroConfig, not with
     * any config from the caller.
     */
    private val scenario: Lazy<PubSubScenario> = lazy {
        PubSubScenario(
            name = operation.exchange.bO(),
            isLoggingEnabled = true,
            operationExchange = operation.exchange,
            resolver = specificationApi.resolver,
            ralraroConfig = RalraroConfig(),
            specification = specificationApi.specification
        )
    }

    private fun getScenario(): PubSubScenario = scenario.value

    override fun sendMessage(message: MessageValueDTO, eagerSubscription: Boolean): Result {
        val topic = operation.exchange.bL()
        val topicRequest = topic.a(payload = d("TODO", g(message.headers, message.payload)))
        // This is null whenever eagerSubscription is false, even if bM() exists.
        val replyOperation = operation.exchange.bM()?.takeIf { eagerSubscription }
        return getScenario().a(operation.exchange.a(topicRequest, replyOperation)).bk()
    }

    override fun receiveMessage(expectedCorrelationId: Value?, timeout: Long?): MessageValueDTO {
        // The check runs before getScenario(), so a missing bM() fails without constructing the
        // scenario.
        val replyOperation = operation.exchange.bM() ?: throw IllegalStateException("No reply operation found")
        val value = getScenario().a(operation = replyOperation, expectedCorrelationId = expectedCorrelationId, timeout = timeout)
        return MessageValueDTO(headers = value.Z(), payload = value.aa())
    }
}
