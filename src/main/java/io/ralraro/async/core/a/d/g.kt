/*
 * Message content with accessors for headers and payload. a puts the headers on a line first, when
 * there are any, then the payload literal.
 */
package io.ralraro.async.core.a.d

import io.ralraro.async.core.internal.message.MessageContent
import io.ralraro.core.value.Value

class g(headers: Map<String, String>, payload: Value) : MessageContent(headers, payload) {
    fun Z(): Map<String, String> = headers()
    fun aa(): Value = payload()
    fun a(): String = (if (Z().isEmpty()) "" else "headers: ${Z()}\n") + aa().toStringLiteral()
}
