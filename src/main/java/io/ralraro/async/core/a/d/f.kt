/*
 * Turns text into a Value: text starting with { or [ once trimmed is parsed as JSON, and anything
 * else stays a StringValue. JSON that fails to parse also falls back to the untrimmed original
 * string.
 */
package io.ralraro.async.core.a.d

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.toValue

object f {
    private val mapper = ObjectMapper()

    fun d(text: String): Value {
        val trimmed = text.trim()
        if (!(trimmed.startsWith("{") || trimmed.startsWith("["))) return StringValue(text)
        return runCatching { toValue(mapper.readValue(trimmed, Any::class.java)) }.getOrElse { StringValue(text) }
    }
}
