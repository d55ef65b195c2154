/*
 * Reads an AsyncAPI v2 or v3 document into operations and request/reply pairs. Loader parses the
 * file as YAML or JSON and throws ContractException unless the root has an asyncapi field.
 * Operations come lazily from v3 operations or from v2 channel publish/subscribe entries, and
 * replies are paired lazily from those operations. b, operations and findOperation all build
 * exchanges and DTOs from these two cached values. Schemas become patterns through pattern, with
 * local references followed by deref.
 */
package io.ralraro.async.core.a.g

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.a.f.a.b
import io.ralraro.async.core.a.f.a.c
import io.ralraro.async.core.api.CorrelationLocation
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.async.core.internal.message.Message
import io.ralraro.async.core.internal.message.MessageContent
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.Value
import io.ralraro.core.value.toValue
import java.io.File

/**
 * An AsyncAPI document (v2 or v3). Operations the service receives start an exchange; the operation it
 * answers with (a v3 reply, or a send operation on the reply channel) is that exchange's reply.
 */
class b_2(private val root: JsonNode, val specFile: File, val mode: ExecutionMode) {
    class Loader(private val specFile: File, private val mode: ExecutionMode) {
        fun bY(): Loaded {
            if (!specFile.isFile) throw ContractException("AsyncAPI spec file '${specFile.path}' was not found")
            // Only .yaml and .yml, in any case, use the YAML mapper; every other extension is
            // parsed as JSON.
            val yaml = specFile.extension.lowercase() in setOf("yaml", "yml")
            val root = try {
                (if (yaml) ObjectMapper(YAMLFactory()) else ObjectMapper()).readTree(specFile)
            } catch (e: Exception) {
                // Read errors are rethrown as ContractException with the path and the parser's
                // message.
                throw ContractException("Could not read AsyncAPI spec '${specFile.path}': ${e.message}")
            }
            if (root == null || !root.has("asyncapi")) throw ContractException("'${specFile.path}' is not an AsyncAPI spec")
            val spec = b_2(root, specFile, mode)
            return Loaded(spec.resolver(), spec)
        }
    }

    class Loaded(private val resolver: Resolver, private val specification: b_2) {
        fun cg(): Resolver = resolver
        fun ch(): b_2 = specification
    }

    companion object {
        fun c(specFile: File, mode: ExecutionMode): Loader = Loader(specFile, mode)
        private val mapper = ObjectMapper()
    }

    /**
     * An asyncapi value starting with '2' uses v2 rules; anything else, including a missing field,
     * uses v3.
     */
    private val isV2 = root.path("asyncapi").asText().startsWith("2")
    private val operations: List<b> by lazy { if (isV2) v2Operations() else v3Operations() }
    private val replies: Map<String, b> by lazy { pairReplies() }

    /**
     * Each components.schemas entry is registered as (Name), the same name pattern gives a
     * DeferredPattern for #/components/schemas references.
     */
    fun resolver(): Resolver = Resolver(newPatterns = root.path("components").path("schemas").fields().asSequence()
        .associate { (name, schema) -> "($name)" to pattern(schema) })

    /** The exchanges that start with a message the service receives, each with its reply when it has one. */
    fun b(resolver: Resolver): List<c> = operations.filter { it.action == "receive" }.map { c(it, replies[it.operationId]) }

    /** Every operation as seen from the other side of the service. */
    fun operations(resolver: Resolver): List<OperationDTO> {
        // Maps each reply id back to its request. first always finds the request because reply
        // keys are ids taken from operations. If two requests share one reply, the later request
        // wins.
        val requestOf = replies.entries.associate { (request, reply) -> reply.operationId to operations.first { it.operationId == request } }
        // A receive operation's opposite is its reply; a send operation's opposite is the request
        // it answers, if any.
        return operations.map { op ->
            val opposite = if (op.action == "receive") replies[op.operationId] else requestOf[op.operationId]
            // A send operation that answers no request forms an exchange with itself as both send
            // and reply.
            val exchange = if (op.action == "receive") c(op, opposite) else opposite?.let { c(it, op) } ?: c(op, op)
            // The opposite DTO gets no opposite of its own, so the nesting stops after one level.
            dto(op, exchange, opposite?.let { dto(it, exchange, null) })
        }
    }

    /**
     * A null operationId or channel matches anything, a channel may match either the channel name
     * or the topic, and the first match wins.
     */
    fun findOperation(resolver: Resolver, operationId: String?, channel: String?): OperationDTO? =
        operations(resolver).firstOrNull { (operationId == null || it.operationId == operationId) && (channel == null || it.channel == channel || it.topic == channel) }

    private fun dto(op: b, exchange: c, opposite: OperationDTO?) = OperationDTO(
        op.operationId, op.action, op.channel, op.topic, op.payloadPattern, op.headersPattern ?: JSONObjectPattern(),
        op.correlationJsonPointer, op.correlationLocation, opposite, exchange
    )

    /**
     * Messages come from the operation's own list when it is non-empty, else from its channel; a
     * missing action counts as send.
     */
    private fun v3Operations(): List<b> = root.path("operations").fields().asSequence().map { (id, raw) ->
        val node = deref(raw)
        val channelNode = node.path("channel")
        val messages = node.path("messages").takeIf { it.size() > 0 }?.map { deref(it) }
            ?: deref(channelNode).path("messages").map { deref(it) }
        operation(id, node.path("action").asText("send"), channelName(channelNode), deref(channelNode), messages)
    }.toList()

    /**
     * Each channel gives up to two operations, one for each publish or subscribe key present.
     */
    private fun v2Operations(): List<b> = root.path("channels").fields().asSequence().flatMap { (name, channel) ->
        // v2 describes the client side: publish is what the service receives, subscribe what it sends
        listOf("publish" to "receive", "subscribe" to "send").mapNotNull { (key, action) ->
            val node = channel.path(key).takeIf { !it.isMissingNode } ?: return@mapNotNull null
            val message = deref(node.path("message"))
            // A oneOf message contributes each alternative; otherwise the single message is used.
            val messages = message.path("oneOf").takeIf { it.isArray }?.map { deref(it) } ?: listOf(message)
            // Without an operationId, the id is built from the key and the channel name, for
            // example publish-orders.
            operation(node.path("operationId").asText("$key-$name"), action, name, channel, messages)
        }
    }.toList()

    /**
     * Headers, correlation and example come from the first message only, while payload patterns
     * come from all of them.
     */
    private fun operation(id: String, action: String, channel: String, channelNode: JsonNode, messages: List<JsonNode>): b {
        // An empty message list falls back to an empty object node, so the lookups below find
        // nothing.
        val first = messages.firstOrNull() ?: mapper.createObjectNode()
        val payloads = messages.map { pattern(it.get("payload")) }
        val headers = first.get("headers")?.let { pattern(it) }
        // A blank or missing correlationId location means no correlation.
        val correlation = deref(first.path("correlationId")).path("location").asText("").takeIf { it.isNotBlank() }
        // The text before '#' picks the location by its ending, so $message.payload gives PAYLOAD;
        // the text after '#' becomes the JSON pointer, or null when blank.
        val location = correlation?.substringBefore("#")?.let {
            when {
                it.endsWith("header") -> CorrelationLocation.HEADER
                it.endsWith("payload") -> CorrelationLocation.PAYLOAD
                else -> null
            }
        }
        // Only the first example of the first message is attached. Its name defaults to the
        // operation id, and header values are read as text.
        val example = first.path("examples").firstOrNull()?.let { ex ->
            val exHeaders = ex.path("headers").fields().asSequence().associate { it.key to it.value.asText() }
            Message(ex.path("name").asText(id), MessageContent(exHeaders, valueOf(ex.path("payload"))))
        }
        // The topic is the channel's address when present and non-blank, else the channel name.
        // One payload is used as is, several become an AnyPattern, and none becomes
        // AnyValuePattern.
        return b(
            operationId = id,
            action = action,
            channel = channel,
            topic = channelNode.path("address").asText("").ifBlank { channel },
            payloadPattern = if (payloads.size == 1) payloads.single() else if (payloads.isEmpty()) AnyValuePattern else AnyPattern(payloads, extensions = emptyMap()),
            headersPattern = headers,
            correlationJsonPointer = correlation?.substringAfter("#", "")?.ifBlank { null },
            correlationLocation = location,
            message = example
        )
    }

    /** Pairs each received operation with the one it answers with: a v3 reply, else a send operation named by x-reply. */
    private fun pairReplies(): Map<String, b> = operations.filter { it.action == "receive" }.mapNotNull { request ->
        val raw = if (isV2) root.path("channels").path(request.channel).path("publish") else deref(root.path("operations").path(request.operationId))
        // Requests without a reply are left out of the map.
        val reply = deref(raw.path("reply")).takeIf { !it.isMissingNode } ?: return@mapNotNull null
        val channelNode = reply.path("channel")
        val channel = channelName(channelNode)
        // A send operation already on the reply channel is preferred. Only when there is none is a
        // '<id>-reply' operation built from the reply's own messages or its channel's messages.
        val named = operations.firstOrNull { it.action == "send" && it.channel == channel }
        val result = named ?: run {
            val messages = reply.path("messages").takeIf { it.size() > 0 }?.map { deref(it) } ?: deref(channelNode).path("messages").map { deref(it) }
            operation("${request.operationId}-reply", "send", channel, deref(channelNode), messages)
        }
        request.operationId to result
    }.toMap()

    /**
     * Takes the last segment of a channel $ref and turns ~1 into / and ~0 into ~. For example,
     * #/channels/user~1signup gives user/signup. A node without $ref is read as text.
     */
    private fun channelName(channel: JsonNode): String =
        channel.get("\$ref")?.asText()?.substringAfterLast("/")?.replace("~1", "/")?.replace("~0", "~") ?: channel.asText("")

    /**
     * Follows chains of local references until a node has no $ref; a non-local reference, or one
     * already seen on this chain, throws ContractException.
     */
    private fun deref(node: JsonNode, seen: Set<String> = emptySet()): JsonNode {
        val ref = node.get("\$ref")?.asText() ?: return node
        if (!ref.startsWith("#") || ref in seen) throw ContractException("Cannot resolve reference '$ref' in '${specFile.path}'")
        // A pointer that matches nothing yields a missing node, which has no $ref and is returned
        // as is.
        return deref(root.at(JsonPointer.compile(ref.removePrefix("#"))), seen + ref)
    }

    /**
     * Keywords are tried in this order: $ref, const, enum, oneOf or anyOf, allOf, then type.
     */
    private fun pattern(schema: JsonNode?): Pattern {
        // A missing, absent or null schema accepts any value.
        if (schema == null || schema.isMissingNode || schema.isNull) return AnyValuePattern
        // References to component schemas stay deferred by name, so recursive schemas are not
        // expanded here; other local references are inlined.
        schema.get("\$ref")?.asText()?.let { ref ->
            if (ref.startsWith("#/components/schemas/")) return DeferredPattern("(${ref.substringAfterLast("/")})")
            return pattern(deref(schema))
        }
        schema.get("const")?.let { return ExactValuePattern(valueOf(it)) }
        schema.get("enum")?.let { values -> return AnyPattern(values.map { ExactValuePattern(valueOf(it)) }, extensions = emptyMap()) }
        (schema.get("oneOf") ?: schema.get("anyOf"))?.let { options -> return AnyPattern(options.map { pattern(it) }, extensions = emptyMap()) }
        // allOf merges the properties of the schema itself and of each part, with later parts
        // overriding earlier keys; parts without properties add nothing.
        schema.get("allOf")?.let { parts -> return JSONObjectPattern(parts.map { deref(it) }.fold(objectEntries(schema)) { acc, part -> acc + objectEntries(part) }) }
        // A type array uses its first type other than null, so ["null", "string"] gives string; a
        // schema with properties but no type counts as an object.
        val type = schema.get("type")?.let { if (it.isArray) it.firstOrNull { t -> t.asText() != "null" } else it }?.asText()
            ?: if (schema.has("properties")) "object" else null
        // Unknown or missing types accept any value; integer and number differ only in the
        // double-format flag.
        return when (type) {
            "object" -> JSONObjectPattern(objectEntries(schema))
            "array" -> ListPattern(pattern(schema.get("items")))
            "string" -> StringPattern(regex = schema.get("pattern")?.asText())
            "integer" -> NumberPattern()
            "number" -> NumberPattern(isDoubleFormat = true)
            "boolean" -> BooleanPattern()
            "null" -> NullPattern
            else -> AnyValuePattern
        }
    }

    private fun objectEntries(schema: JsonNode): Map<String, Pattern> {
        // Properties not listed in required get a trailing '?', the optional-key form the object
        // patterns use.
        val required = schema.path("required").map { it.asText() }.toSet()
        return schema.path("properties").fields().asSequence()
            .associate { (key, value) -> (if (key in required) key else "$key?") to pattern(value) }
    }

    /**
     * Converts JSON to plain Java objects first, then to a Value.
     */
    private fun valueOf(node: JsonNode): Value = toValue(mapper.treeToValue(node, Any::class.java))
}
