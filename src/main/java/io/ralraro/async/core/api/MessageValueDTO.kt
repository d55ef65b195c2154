/*
 * A message as header strings plus a payload value, printable as JSON.
 */
package io.ralraro.async.core.api

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class MessageValueDTO(val headers: Map<String, String> = emptyMap(), val payload: Value) {
    /**
     * Both parts go into one object, e.g. {"headers":{"k":"v"},"payload":...}.
     */
    fun toStringLiteral(): String =
        JSONObjectValue(mapOf("headers" to JSONObjectValue(headers.mapValues { StringValue(it.value) }), "payload" to payload)).toStringLiteral()
}
