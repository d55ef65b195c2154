package io.ralraro.async.core.api

import io.ralraro.core.Result
import io.ralraro.core.value.Value

interface AsyncScenarioAPI {
    val operation: OperationDTO
    val specificationApi: AsyncSpecificationAPI

    fun sendMessage(message: MessageValueDTO, eagerSubscription: Boolean): Result
    fun receiveMessage(expectedCorrelationId: Value?, timeout: Long?): MessageValueDTO
}
