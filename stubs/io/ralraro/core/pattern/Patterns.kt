// Stand-in for the maker's io.ralraro.core library (concrete patterns); written from its callers here.
package io.ralraro.core.pattern

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.toValue
import kotlin.random.Random

private val jsonMapper = ObjectMapper()

/** JSON object or array text becomes that value, blank text no body, anything else a string. */
fun parsedValue(text: String?): Value {
    if (text.isNullOrBlank()) return NoBodyValue
    val trimmed = text.trim()
    if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
        return runCatching { toValue(jsonMapper.readValue(trimmed, Any::class.java)) }.getOrElse { StringValue(text) }
    }
    return StringValue(text)
}

/** Parses JSON scalars too ("12" -> number, "true" -> boolean, "null" -> null). */
fun parsedJSON(text: String): Value = runCatching { toValue(jsonMapper.readValue(text, Any::class.java)) }.getOrElse { StringValue(text) }

private fun mismatch(expected: String, actual: Value?): Result.Failure =
    Result.Failure("Expected $expected, actual was ${actual?.let { if (it is StringValue) "\"${it.string}\"" else it.toStringLiteral() } ?: "nothing"}")

private fun randomText(length: Int): String = (1..length).map { ('a'..'z').random() }.joinToString("")

data class JSONObjectPattern(override val pattern: Map<String, Pattern> = emptyMap(), override val typeAlias: String? = null) : Pattern {
    override val typeName: String get() = "json object"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return mismatch("json object", sampleData)
        val actual = sampleData.jsonObject
        val expectedKeys = pattern.keys.associateBy { withoutOptionality(it) }
        val missing = pattern.keys.filter { !isOptional(it) && it !in actual }
            .map { Result.Failure("Expected key named \"$it\" was missing").breadCrumb(it) }
        val unexpected = actual.keys.filter { it !in expectedKeys }
            .map { Result.Failure("Key named \"$it\" was unexpected").breadCrumb(it) }
        val checked = actual.mapNotNull { (key, value) ->
            expectedKeys[key]?.let { pattern.getValue(it).matches(value, resolver.forKey(key)).breadCrumb(key) }
        }
        return Result.fromResults(missing + unexpected + checked)
    }

    override fun generate(resolver: Resolver): Value = JSONObjectValue(
        pattern.filter { (key, child) -> !isOptional(key) || !resolver.isCyclic(child) }
            .entries.associate { (key, child) -> withoutOptionality(key) to resolver.forKey(key).generate(child) }
    )

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value {
        if (value !is JSONObjectValue) return value
        return JSONObjectValue(value.jsonObject.filterKeys { key -> "$key?" !in pattern })
    }
}

data class ListPattern(override val pattern: Pattern, override val typeAlias: String? = null) : Pattern {
    override val typeName: String get() = "list of ${pattern.typeName}"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch("json array", sampleData)
        return Result.fromResults(sampleData.list.mapIndexed { index, item -> pattern.matches(item, resolver).breadCrumb("[$index]") })
    }

    override fun generate(resolver: Resolver): Value =
        if (resolver.isCyclic(pattern)) JSONArrayValue(emptyList()) else JSONArrayValue(kotlin.collections.listOf(resolver.generate(pattern)))

    override fun parse(value: String, resolver: Resolver): Value = parsedValue(value)
}

data class StringPattern(
    override val typeAlias: String? = null,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val example: String? = null,
    val regex: String? = null,
) : ScalarType {
    override val pattern: Any get() = "(string)"
    override val typeName: String get() = "string"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is StringValue) return mismatch("string", sampleData)
        val text = sampleData.string
        if (minLength != null && text.length < minLength) return mismatch("string with at least $minLength characters", sampleData)
        if (maxLength != null && text.length > maxLength) return mismatch("string with at most $maxLength characters", sampleData)
        if (regex != null && !Regex(regex).containsMatchIn(text)) return mismatch("string matching $regex", sampleData)
        return Result.Success()
    }

    override fun generate(resolver: Resolver): Value {
        example?.let { return StringValue(it) }
        regex?.let { r -> RegexGenerator(r).generate()?.takeIf { Regex(r).containsMatchIn(it) }?.let { return StringValue(it) } }
        val length = maxOf(minLength ?: 0, minOf(maxLength ?: 8, 8), 1)
        return StringValue(randomText(length))
    }

    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)
}

data class NumberPattern(
    override val typeAlias: String? = null,
    val isDoubleFormat: Boolean = false,
    val minimum: Double? = null,
    val maximum: Double? = null,
    val example: String? = null,
) : ScalarType {
    override val pattern: Any get() = "(number)"
    override val typeName: String get() = "number"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is NumberValue) return mismatch("number", sampleData)
        val n = sampleData.number.toDouble()
        if (!isDoubleFormat && n != Math.floor(n)) return mismatch("integer", sampleData)
        if (minimum != null && n < minimum) return mismatch("number >= $minimum", sampleData)
        if (maximum != null && n > maximum) return mismatch("number <= $maximum", sampleData)
        return Result.Success()
    }

    override fun generate(resolver: Resolver): Value {
        example?.let { return parse(it, resolver) }
        val low = minimum ?: 1.0
        val high = maximum ?: (low + 999)
        val n = if (high > low) Random.nextDouble(low, high) else low
        return if (isDoubleFormat) NumberValue(n) else NumberValue(Math.ceil(n).toLong().coerceAtMost(Math.floor(high).toLong()))
    }

    override fun parse(value: String, resolver: Resolver): Value =
        value.trim().let { it.toLongOrNull()?.let(::NumberValue) ?: it.toDoubleOrNull()?.let(::NumberValue) }
            ?: throw ContractException("\"$value\" is not a number")
}

data class BooleanPattern(override val typeAlias: String? = null, val example: String? = null) : ScalarType {
    override val pattern: Any get() = "(boolean)"
    override val typeName: String get() = "boolean"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is BooleanValue) Result.Success() else mismatch("boolean", sampleData)
    override fun generate(resolver: Resolver): Value = example?.let { parse(it, resolver) } ?: BooleanValue(Random.nextBoolean())
    override fun parse(value: String, resolver: Resolver): Value =
        value.trim().lowercase().toBooleanStrictOrNull()?.let(::BooleanValue) ?: throw ContractException("\"$value\" is not a boolean")
}

object NullPattern : ScalarType {
    override val pattern: Any get() = "(null)"
    override val typeName: String get() = "null"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData is NullValue) Result.Success() else mismatch("null", sampleData)
    override fun generate(resolver: Resolver): Value = NullValue
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isBlank() || value == "null") NullValue else throw ContractException("\"$value\" is not null")
}

data class ExactValuePattern(override val pattern: Value, override val typeAlias: String? = null) : ScalarType {
    override val typeName: String get() = pattern.toStringLiteral()

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val same = when {
            sampleData == null -> false
            pattern is NumberValue && sampleData is NumberValue -> pattern.number.toDouble() == sampleData.number.toDouble()
            pattern is ScalarValue && sampleData is StringValue && pattern !is StringValue -> pattern.toStringLiteral() == sampleData.string
            else -> pattern == sampleData
        }
        return if (same) Result.Success() else mismatch(if (pattern is StringValue) "\"${pattern.string}\"" else pattern.toStringLiteral(), sampleData)
    }

    override fun generate(resolver: Resolver): Value = pattern
}

data class AnyPattern(
    override val pattern: List<Pattern>,
    val key: String? = null,
    override val typeAlias: String? = null,
    val extensions: Map<String, Any> = emptyMap(),
) : Pattern {
    override val typeName: String get() = pattern.joinToString(" or ") { it.typeName }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val results = pattern.map { it.matches(sampleData, resolver) }
        if (results.any { it.isSuccess() }) return Result.Success()
        return if (results.size == 1) results.single() else Result.Failure("Expected $typeName", causes = results.filterIsInstance<Result.Failure>())
    }

    override fun generate(resolver: Resolver): Value {
        val choice = pattern.firstOrNull { it !is NullPattern && !resolver.isCyclic(it) } ?: pattern.firstOrNull()
            ?: return NullValue
        return resolver.generate(choice)
    }

    override fun parse(value: String, resolver: Resolver): Value =
        pattern.asSequence().mapNotNull { runCatching { it.parse(value, resolver) }.getOrNull() }
            .firstOrNull { v -> matches(v, resolver).isSuccess() } ?: StringValue(value)

    override fun patternSet(resolver: Resolver): List<Pattern> = pattern.flatMap { it.patternSet(resolver) }
}

object AnyValuePattern : Pattern {
    override val pattern: Any get() = "(anyvalue)"
    override val typeName: String get() = "anyvalue"
    override fun matches(sampleData: Value?, resolver: Resolver): Result = Result.Success()
    override fun generate(resolver: Resolver): Value = StringValue(randomText(8))
    override fun parse(value: String, resolver: Resolver): Value = parsedJSON(value)
}

/** A named type, e.g. "(Order)", looked up through the resolver when used. */
data class DeferredPattern(override val pattern: String, val key: String? = null) : Pattern {
    override val typeAlias: String get() = withPatternDelimiters(pattern)
    override val typeName: String get() = withoutPatternDelimiters(pattern)

    override fun matches(sampleData: Value?, resolver: Resolver): Result = resolvedHop(this, resolver).matches(sampleData, resolver)

    override fun generate(resolver: Resolver): Value =
        resolver.withCycleStep(typeAlias).generate(resolvedHop(this, resolver))

    override fun parse(value: String, resolver: Resolver): Value = resolvedHop(this, resolver).parse(value, resolver)

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val pair = PairOfTypes(typeAlias, otherPattern.typeAlias)
        if (pair in typeStack) return Result.Success()
        return resolvedHop(this, thisResolver).encompasses(otherPattern, thisResolver, otherResolver, typeStack + pair)
    }
}

/** A query parameter of one value; the value is text in the URL, parsed into the inner type. */
data class QueryParameterScalarPattern(override val pattern: Pattern) : Pattern {
    override val typeName: String get() = pattern.typeName
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val value = if (sampleData is StringValue) runCatching { pattern.parse(sampleData.string, resolver) }.getOrElse { sampleData } else sampleData
        return pattern.matches(value, resolver)
    }
    override fun generate(resolver: Resolver): Value = resolver.generate(pattern)
    override fun parse(value: String, resolver: Resolver): Value = pattern.parse(value, resolver)
}

/** A query parameter that may repeat; each occurrence matches the single inner pattern. */
data class QueryParameterArrayPattern(override val pattern: List<Pattern>, val parameterName: String) : Pattern {
    override val typeName: String get() = "array of ${pattern.firstOrNull()?.typeName}"
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val inner = QueryParameterScalarPattern(pattern.single())
        val values = if (sampleData is JSONArrayValue) sampleData.list else kotlin.collections.listOf(sampleData ?: NullValue)
        return Result.fromResults(values.map { inner.matches(it, resolver) }).breadCrumb(parameterName)
    }
    override fun generate(resolver: Resolver): Value = JSONArrayValue(kotlin.collections.listOf(resolver.generate(pattern.single())))
    override fun parse(value: String, resolver: Resolver): Value = pattern.single().parse(value, resolver)
}

/** Builds one string matching a simple regex: literals, escapes, classes, groups with |, quantifiers. */
internal class RegexGenerator(private val regex: String) {
    private var pos = 0

    fun generate(): String? = runCatching { sequence().also { if (pos < regex.length) error("unparsed") } }.getOrNull()

    private fun sequence(): String {
        val out = StringBuilder()
        while (pos < regex.length && regex[pos] != ')' && regex[pos] != '|') {
            val atom = atom() ?: continue
            out.append(repeat(atom))
        }
        return out.toString()
    }

    private fun atom(): (() -> String)? {
        val c = regex[pos++]
        return when (c) {
            '^', '$' -> null
            '.' -> { { ('a'..'z').random().toString() } }
            '\\' -> escape(regex[pos++]).let { set -> { set.random().toString() } }
            '[' -> charClass().let { set -> { set.random().toString() } }
            '(' -> {
                if (regex.startsWith("?:", pos)) pos += 2
                val first = sequence()
                while (pos < regex.length && regex[pos] == '|') { pos++; sequence() }
                if (regex.getOrNull(pos++) != ')') error("unclosed group")
                ({ first })
            }
            else -> { { c.toString() } }
        }
    }

    private fun escape(c: Char): List<Char> = when (c) {
        's' -> listOf(' ')
        'd' -> ('0'..'9').toList()
        'w' -> ('a'..'z').toList()
        else -> listOf(c)
    }

    private fun charClass(): List<Char> {
        val negate = regex[pos] == '^'
        if (negate) pos++
        val chars = mutableListOf<Char>()
        var first = true
        while (first || regex[pos] != ']') {
            first = false
            val c = regex[pos++]
            val start = if (c == '\\') escape(regex[pos++]) else listOf(c)
            if (start.size == 1 && regex[pos] == '-' && regex[pos + 1] != ']') {
                pos++
                val endChar = regex[pos++].let { if (it == '\\') regex[pos++] else it }
                chars.addAll(start.single()..endChar)
            } else chars.addAll(start)
        }
        pos++
        return if (negate) (('a'..'z') + ('0'..'9')).filter { it !in chars } else chars
    }

    private fun repeat(atom: () -> String): String {
        val (min, max) = when (regex.getOrNull(pos)) {
            '+' -> { pos++; 1 to 6 }
            '*' -> { pos++; 0 to 4 }
            '?' -> { pos++; 0 to 1 }
            '{' -> {
                val end = regex.indexOf('}', pos)
                val parts = regex.substring(pos + 1, end).split(",")
                pos = end + 1
                val low = parts[0].trim().toInt()
                low to (if (parts.size == 1) low else parts[1].trim().toIntOrNull() ?: (low + 5))
            }
            else -> 1 to 1
        }
        if (regex.getOrNull(pos) == '?' || regex.getOrNull(pos) == '+') pos++
        val count = if (max > min) Random.nextInt(maxOf(min, 1), max + 1) else min
        return (1..count).joinToString("") { atom() }
    }
}
