/*
 * Holds a message's headers and payload, and compares two messages by both.
 */
package io.ralraro.async.core.internal.message

import io.ralraro.core.value.Value

open class MessageContent(private val headerMap: Map<String, String>, private val payloadValue: Value) {
    fun headers(): Map<String, String> = headerMap
    fun payload(): Value = payloadValue

    /**
     * Two messages are equal only when both the headers and the payload are equal, which matches
     * hashCode.
     */
    override fun equals(other: Any?): Boolean =
        other is MessageContent && other.headerMap == headerMap && other.payloadValue == payloadValue

    override fun hashCode(): Int = 31 * headerMap.hashCode() + payloadValue.hashCode()
}
