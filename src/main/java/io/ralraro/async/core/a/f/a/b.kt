/*
 * Describes one async operation: its channel, topic, payload and header patterns, correlation
 * settings and an optional attached message. a(payload) attaches a message. a(resolver) returns
 * the attached message's content, wrapped as g if needed. Without one, it generates headers and
 * payload from the patterns, turning header values into strings; a missing or non-object header
 * pattern gives no headers.
 */
package io.ralraro.async.core.a.f.a

import io.ralraro.async.core.a.d.d
import io.ralraro.async.core.a.d.g
import io.ralraro.async.core.api.CorrelationLocation
import io.ralraro.async.core.internal.message.Message
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue

data class b(
    val operationId: String,
    val action: String,
    val channel: String,
    val topic: String,
    val payloadPattern: Pattern,
    val headersPattern: Pattern?,
    val correlationJsonPointer: String?,
    val correlationLocation: CorrelationLocation?,
    val message: Message? = null
) {
    fun bA(): String = topic

    fun a(payload: d): b = copy(message = payload)

    fun a(resolver: Resolver): g {
        message?.content?.let { return it as? g ?: g(it.headers(), it.payload()) }
        val headers = (headersPattern?.generate(resolver) as? JSONObjectValue)?.jsonObject.orEmpty()
            .mapValues { it.value.toStringLiteral() }
        return g(headers, payloadPattern.generate(resolver))
    }
}
