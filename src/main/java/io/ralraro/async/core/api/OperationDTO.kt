package io.ralraro.async.core.api

import io.ralraro.async.core.a.f.a.c
import io.ralraro.core.pattern.Pattern

/**
 * One operation of the spec: action is the spec's own ("send" or "receive"), oppositeDTO the operation it is
 * paired with, and exchange is oriented for the other side (its send operation is what that side sends).
 */
data class OperationDTO(
    val operationId: String,
    val action: String,
    val channel: String,
    val topic: String,
    val payloadPattern: Pattern,
    val headersPattern: Pattern,
    val correlationJsonPointer: String?,
    val correlationLocation: CorrelationLocation?,
    val oppositeDTO: OperationDTO?,
    val exchange: c
)
