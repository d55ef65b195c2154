package io.ralraro.async.core.api

import io.ralraro.core.Result
import io.ralraro.core.value.Value
import java.io.Closeable

interface AsyncScenarioAPI : Closeable {
    val operation: OperationDTO
    val specificationApi: AsyncSpecificationAPI

    fun sendMessage(message: MessageValueDTO, eagerSubscription: Boolean): Result
    fun receiveMessage(expectedCorrelationId: Value?, timeout: Long?): MessageValueDTO

    /** Closes the producers and consumers that sending and receiving opened; none by default. */
    override fun close() {}
}
