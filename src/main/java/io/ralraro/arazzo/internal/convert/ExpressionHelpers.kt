/*
 * Small helpers for runtime-expression paths: joining dotted and bracketed segments, turning an
 * expression into an output name or identifier, and converting plain values into core values.
 */
package io.ralraro.arazzo.internal.convert

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

object ExpressionHelpers {
    private val contextRoots = setOf("message", "response", "request")
    private val contextParts = setOf("body", "header", "headers", "path", "query")

    // "a" + "b" gives "a.b", "a" + "[0]" gives "a[0]", and a blank side gives the other one.
    fun combinePath(path: String, segment: String): String {
        val rest = segment.removePrefix(".")
        return when {
            rest.isEmpty() -> path
            path.isEmpty() -> rest
            rest.startsWith("[") -> path + rest
            else -> "$path.$rest"
        }
    }

    fun joinPath(prefix: String, path: String): String = combinePath(prefix, path.replace("/", "."))

    fun combine(base: String, name: String): String = combinePath(base, name)

    // "$inputs.s1" and "petId" give "$inputs.s1.petId".
    fun prefixKey(name: String, key: String): String = combine(name, key)

    // "$response.body#/id" and "response.body.id" both give "response.body.id".
    fun toKey(key: String): String =
        key.trim().removePrefix("$").replace("#/", ".").replace("/", ".").replace(Regex("\\.+"), ".").trim('.')

    /**
     * The context root such as response.body or message.header is dropped and the rest becomes a
     * camel-case name: "$response.body.user.id" gives "userId", "$message.body" gives "body".
     */
    fun toOutputName(expression: String): String {
        val segments = PathSegment.PathParser.parse(toKey(expression)).map { it.name() }
        val rest = when {
            segments.size >= 2 && segments[0] in contextRoots && segments[1] in contextParts -> segments.drop(2)
            else -> segments
        }
        if (rest.isEmpty()) return segments.lastOrNull().orEmpty()
        return toPascalCase(rest.joinToString(".")).replaceFirstChar { it.lowercase() }
    }

    fun normalizeName(expression: String): String = toOutputName(expression)

    // "user.address" gives "UserAddress", "[0].id" gives "0Id".
    fun toPascalCase(path: String): String =
        path.split(Regex("[^A-Za-z0-9]+")).filter { it.isNotEmpty() }.joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }

    fun toIdentifier(path: String): String = toPascalCase(path)

    // The last piece of a pointer such as "$message.body#/order/id" gives "id".
    fun pointerName(pointer: String): String =
        pointer.substringAfter("#").split("/", ".").lastOrNull { it.isNotBlank() }.orEmpty()
            .replace("~1", "/").replace("~0", "~")

    fun matchPattern(pattern: Pattern, other: Pattern, resolver: Resolver): Result =
        pattern.encompasses(other, resolver, resolver)

    fun toValue(value: Any?): Value = value.toJsonValue()

    private fun PathSegment.name(): String = when (this) {
        is PathSegment.KeySegment -> key
        is PathSegment.IndexSegment -> index.toString()
    }
}

// Appends a raw segment such as "b" or "[2]" to a path built so far.
internal fun String.appendSegment(segment: String): String = ExpressionHelpers.combinePath(this, segment)

fun Any?.toJsonValue(): Value = when (this) {
    null -> NullValue
    is Value -> this
    is Map<*, *> -> JSONObjectValue(entries.associate { (k, v) -> k.toString() to v.toJsonValue() })
    is List<*> -> JSONArrayValue(map { it.toJsonValue() })
    is Array<*> -> JSONArrayValue(map { it.toJsonValue() })
    is Boolean -> BooleanValue(this)
    is Number -> NumberValue(this)
    else -> StringValue(toString())
}

fun toValueMap(values: Any?): Value = values?.toJsonValue() ?: JSONObjectValue(emptyMap())
