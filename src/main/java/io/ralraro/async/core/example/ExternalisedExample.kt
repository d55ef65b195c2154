/*
 * Builds request and reply examples either from a stub value or from a JSON file. Both paths go
 * through one parser, which accepts alternative key names and falls back to a given name when the
 * JSON has none.
 */
package io.ralraro.async.core.example

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.message.MessageContent
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value
import io.ralraro.core.value.toValue
import java.io.File

/**
 * A request message and the reply that answers it, read from JSON of the shape
 * {"name", "request": {"topic", "headers", "payload"}, "reply": {"topic", "headers", "payload"}}.
 */
data class ExternalisedExample(
    val name: String,
    val request: MessageContent?,
    val requestTopic: String?,
    val reply: MessageContent?,
    val replyTopic: String?,
    val mode: ExecutionMode = ExecutionMode.NONE
) {
    companion object {
        private val mapper = ObjectMapper()

        /**
         * The stub is printed and reparsed as JSON. A blank literal becomes an empty object, which
         * gives an example with no request or reply, named after the given name.
         */
        fun from(stub: Value, mode: ExecutionMode, name: String): ExternalisedExample =
            parse(mapper.readTree(stub.toStringLiteral().ifBlank { "{}" }), mode, name)

        fun fromFile(file: File): ExternalisedExample {
            // Any read or parse error becomes a ContractException that names the file path.
            val node = try { mapper.readTree(file) } catch (e: Exception) {
                throw ContractException("Could not read example '${file.path}': ${e.message}")
            }
            // Examples from files always run in mode NONE and take the file name without its
            // extension as the default name, e.g. "order.json" gives "order".
            return parse(node, ExecutionMode.NONE, file.nameWithoutExtension)
        }

        private fun parse(node: JsonNode, mode: ExecutionMode, name: String): ExternalisedExample {
            val request = node.get("request")
            // The reply may also sit under a "response" key.
            val reply = node.get("reply") ?: node.get("response")
            // A blank or absent name or topic counts as missing. The name falls back to the given
            // one, and the topics become null.
            return ExternalisedExample(
                name = node.path("name").asText("").ifBlank { name },
                request = request?.let { content(it) },
                requestTopic = request?.path("topic")?.asText("")?.ifBlank { null },
                reply = reply?.let { content(it) },
                replyTopic = reply?.path("topic")?.asText("")?.ifBlank { null },
                mode = mode
            )
        }

        private fun content(node: JsonNode): MessageContent {
            // Headers may sit under "headers" or "header". Non-text values keep their JSON text,
            // so 5 becomes "5".
            val headers = (node.get("headers") ?: node.get("header"))?.fields()?.asSequence()
                ?.associate { it.key to if (it.value.isTextual) it.value.asText() else it.value.toString() }.orEmpty()
            // The payload may sit under "payload" or "body". With neither, toValue receives null.
            val payload = node.get("payload") ?: node.get("body")
            // The JSON is first converted to plain Java maps, lists and scalars, and toValue
            // builds the value from those.
            return MessageContent(headers, toValue(payload?.let { mapper.treeToValue(it, Any::class.java) }))
        }
    }
}
