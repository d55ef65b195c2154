// Stand-in for the maker's io.ralraro.core library (value types); written from its callers here.
package io.ralraro.core.value

import com.fasterxml.jackson.databind.ObjectMapper

interface Value {
    fun toStringLiteral(): String
    fun displayableValue(): String = toStringLiteral()
    fun toNativeValue(): Any?
}

interface ScalarValue : Value

data class StringValue(val string: String = "") : ScalarValue {
    override fun toStringLiteral(): String = string
    override fun toNativeValue(): Any? = string
    override fun toString(): String = string
}

data class NumberValue(val number: Number) : ScalarValue {
    override fun toStringLiteral(): String = number.toString()
    override fun toNativeValue(): Any? = number
    override fun toString(): String = toStringLiteral()
}

data class BooleanValue(val booleanValue: Boolean) : ScalarValue {
    override fun toStringLiteral(): String = booleanValue.toString()
    override fun toNativeValue(): Any? = booleanValue
    override fun toString(): String = toStringLiteral()
}

object NullValue : ScalarValue {
    override fun toStringLiteral(): String = "null"
    override fun toNativeValue(): Any? = null
    override fun toString(): String = "null"
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override fun toStringLiteral(): String = toJsonText(this)
    override fun toNativeValue(): Any? = jsonObject.mapValues { it.value.toNativeValue() }
    override fun toString(): String = toStringLiteral()
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun toStringLiteral(): String = toJsonText(this)
    override fun toNativeValue(): Any? = list.map { it.toNativeValue() }
    override fun toString(): String = toStringLiteral()
}

private val mapper = ObjectMapper()

internal fun toJsonText(value: Value): String = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value.toNativeValue())

/** Turns plain Kotlin/Jackson data (maps, lists, scalars) into a Value. */
fun toValue(any: Any?): Value = when (any) {
    null -> NullValue
    is Value -> any
    is String -> StringValue(any)
    is Number -> NumberValue(any)
    is Boolean -> BooleanValue(any)
    is Map<*, *> -> JSONObjectValue(any.entries.associate { (k, v) -> k.toString() to toValue(v) })
    is Iterable<*> -> JSONArrayValue(any.map { toValue(it) })
    is Array<*> -> JSONArrayValue(any.map { toValue(it) })
    else -> StringValue(any.toString())
}
