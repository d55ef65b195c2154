/*
 * Value types of the document that read and write as a bare JSON value, using delegating Jackson
 * creators and @JsonValue. plainToValue and valueToPlain convert between the plain maps, lists and
 * scalars Jackson produces and the core Value tree. ArazzoValue, ExpressionOrValue and
 * RequestBodyObject use them to hand values to execution.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.arazzo.internal.action.PlaceholderUtils
import io.ralraro.core.NoBodyValue
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/** A runtime expression such as $response.body#/id or $steps.s1.outputs.id. */
data class ArazzoExpression @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(@get:JsonValue val expression: String) {
    /** The expression as a dotted path without $ or braces: $response.body#/items/0 -> response.body.items[0]. */
    fun strip(): String = PlaceholderUtils.normalize(expression)
    /**
     * toString gives the expression exactly as written, so it reads unchanged inside messages.
     */
    override fun toString(): String = expression
}

/** Any JSON value of the document (objects, arrays, scalars), strings may hold expressions. */
data class ArazzoValue @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(@get:JsonValue val value: Any?) {
    fun toValue(): Value = plainToValue(value)

    companion object {
        // A core Value is flattened to plain data first, so the wrapper holds only what Jackson
        // can write back.
        fun from(value: Any?): ArazzoValue = ArazzoValue(if (value is Value) valueToPlain(value) else value)
    }
}

/** A parameter value, correlation id or payload: either a runtime expression or a literal value. */
data class ExpressionOrValue @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(@get:JsonValue val value: ArazzoValue) {
    /**
     * Only a string that PlaceholderUtils treats as a placeholder gives an expression, with its
     * wrapping removed. Numbers, objects and other strings give null, which means the value is a
     * literal.
     */
    val expression: ArazzoExpression?
        get() = (value.value as? String)?.takeIf(PlaceholderUtils::isPlaceholder)?.let { ArazzoExpression(PlaceholderUtils.unwrapPlaceholder(it)) }

    fun toValue(): Value = value.toValue()
    override fun toString(): String = value.value.toString()
}

data class RequestBodyObject(val contentType: String? = null, val payload: ArazzoValue? = null) {
    /**
     * A missing payload gives NoBodyValue rather than NullValue.
     */
    fun resolvePayload(): Value = payload?.toValue() ?: NoBodyValue
}

/** join: true awaits every forked step, a list awaits the named ones, false or [] awaits none. */
data class JoinOption(val stepsToAwait: List<String>? = null, val all: Boolean = false) {
    /**
     * An absent join, join: false and join: [] are all empty.
     */
    fun isEmpty(): Boolean = !all && stepsToAwait.isNullOrEmpty()
    val displayString: String get() = if (all) "all" else stepsToAwait.orEmpty().joinToString(", ")

    /**
     * Writes true when all is set, and the list otherwise. join: false is read as all=false with
     * no list, so it is written back as [].
     */
    @JsonValue
    fun toJson(): Any = if (all) true else stepsToAwait.orEmpty()

    companion object {
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun from(value: Any?): JoinOption = when (value) {
            is Boolean -> JoinOption(all = value)
            is List<*> -> JoinOption(stepsToAwait = value.map { it.toString() })
            is String -> JoinOption(stepsToAwait = listOf(value))
            else -> JoinOption()
        }
    }
}

enum class StepObjectAction(@get:JsonValue val value: String) {
    Send("send"), Receive("receive");

    /**
     * Send gives Receive, and Receive gives Send.
     */
    fun reverse(): StepObjectAction = if (this == Send) Receive else Send

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): StepObjectAction = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
            ?: throw ContractException("Step action not supported: $value", value)
    }
}

/**
 * Map keys become strings, existing Values pass through unchanged, and anything that is not a map,
 * list, boolean or number becomes a StringValue of its toString.
 */
internal fun plainToValue(value: Any?): Value = when (value) {
    null -> NullValue
    is Value -> value
    is Map<*, *> -> JSONObjectValue(value.entries.associate { (k, v) -> k.toString() to plainToValue(v) })
    is List<*> -> JSONArrayValue(value.map(::plainToValue))
    is Boolean -> BooleanValue(value)
    is Number -> NumberValue(value)
    else -> StringValue(value.toString())
}

/**
 * NoBodyValue and NullValue both become null, so a body passed through ArazzoValue.from comes back
 * from toValue as NullValue. Value kinds not listed here become their string literal and come back
 * as a StringValue.
 */
internal fun valueToPlain(value: Value): Any? = when (value) {
    is JSONObjectValue -> value.jsonObject.mapValues { valueToPlain(it.value) }
    is JSONArrayValue -> value.list.map(::valueToPlain)
    is StringValue -> value.string
    is NumberValue -> value.number
    is BooleanValue -> value.booleanValue
    is NullValue, is NoBodyValue -> null
    else -> value.toStringLiteral()
}
