// Stand-in for the maker's io.ralraro.core library (the Pattern contract and its helper types); written from its callers here.
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.Value

/** Pair of type names already being compared; stops endless recursion on self-referencing types. */
data class PairOfTypes(val typeA: String?, val typeB: String?)

/** Outcome of matching the head of a list, with what is left of the list. */
data class ConsumeResult<T, U>(val result: Result, val remainder: List<U> = emptyList())

/** Either a value or the failure that prevented it. */
sealed class ReturnValue<out T> {
    data class HasValue<T>(val value: T) : ReturnValue<T>()
    data class HasFailure(val failure: Result.Failure) : ReturnValue<Nothing>()

    fun <U> ifValue(fn: (T) -> U): ReturnValue<U> = when (this) {
        is HasValue -> HasValue(fn(value))
        is HasFailure -> this
    }

    fun valueOrThrow(): T = when (this) {
        is HasValue -> value
        is HasFailure -> throw ContractException(failure.reportString())
    }
}

/** One row of example data: column name to its text value. */
data class Row(val values: Map<String, String> = emptyMap()) {
    fun containsField(key: String): Boolean = values.containsKey(key)
    fun getField(key: String): String = values.getValue(key)
}

interface Pattern {
    val pattern: Any
    val typeAlias: String? get() = null
    val typeName: String

    fun matches(sampleData: Value?, resolver: Resolver): Result
    fun generate(resolver: Resolver): Value

    fun generateWithAll(resolver: Resolver): Value = generate(resolver)

    fun parse(value: String, resolver: Resolver): Value = parsedValue(value)

    fun parseToType(valueString: String, resolver: Resolver): Pattern = ExactValuePattern(parse(valueString, resolver))

    fun addTypeAliasesToConcretePattern(concretePattern: Pattern, resolver: Resolver, typeAlias: String? = null): Pattern = concretePattern

    fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = value

    /** Does every value of the other pattern also match this one? Checked on a value generated from the other. */
    fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes> = emptySet()): Result {
        val other = resolvedHop(otherPattern, otherResolver)
        if (other == this) return Result.Success()
        return matches(other.generate(otherResolver), thisResolver)
    }

    fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes> = emptySet()
    ): ConsumeResult<Pattern, Pattern> {
        if (others.isEmpty()) return ConsumeResult(Result.Failure(lengthError), emptyList())
        return ConsumeResult(encompasses(others.first(), thisResolver, otherResolver, typeStack), others.drop(1))
    }

    fun fitsWithin(otherPatterns: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes> = emptySet()): Result {
        val results = otherPatterns.map { it.encompasses(this, otherResolver, thisResolver, typeStack) }
        return results.firstOrNull { it.isSuccess() } ?: Result.fromResults(results).let {
            if (it.isSuccess()) Result.Failure("No pattern to fit within") else it
        }
    }

    fun fillInTheBlanks(value: Value, resolver: Resolver, removeExtraKeys: Boolean = false): ReturnValue<Value> {
        val result = matches(value, resolver)
        return if (result is Result.Failure) ReturnValue.HasFailure(result) else ReturnValue.HasValue(value)
    }

    fun fixValue(value: Value, resolver: Resolver): Value = if (matches(value, resolver).isSuccess()) value else generate(resolver)

    fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> = ReturnValue.HasValue(emptyMap())

    fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        if (sampleData.isEmpty()) return ConsumeResult(Result.Failure("No data left to match $typeName"), emptyList())
        return ConsumeResult(matches(sampleData.first(), resolver), sampleData.drop(1))
    }

    fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration = NegativePatternConfiguration()): Sequence<ReturnValue<Pattern>> = emptySequence()

    fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)

    fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(ReturnValue.HasValue(this))

    fun patternSet(resolver: Resolver): List<Pattern> = kotlin.collections.listOf(this)

    fun resolveSubstitutions(substitution: Substitution, value: Value, resolver: Resolver, key: String? = null): ReturnValue<Value> =
        ReturnValue.HasValue(substitution.resolve(value))

    fun toNullable(defaultValue: String?): Pattern = AnyPattern(kotlin.collections.listOf(NullPattern, this))
}

/** Patterns that stand for one scalar value (string, number, boolean, null, exact value). */
interface ScalarType : Pattern

/** Follows deferred (named) patterns through the resolver until a concrete pattern is reached. */
fun resolvedHop(pattern: Pattern, resolver: Resolver): Pattern {
    var current = pattern
    val seen = mutableSetOf<String>()
    while (current is DeferredPattern) {
        if (!seen.add(current.typeAlias)) throw ContractException("Cyclic type reference ${current.typeAlias}")
        current = resolver.getPattern(current.typeAlias)
    }
    return current
}

@JvmName("resolvedHopOf")
fun Pattern.resolvedHop(resolver: Resolver): Pattern = resolvedHop(this, resolver)

fun isPatternToken(text: String): Boolean = text.startsWith("(") && text.endsWith(")")

fun withPatternDelimiters(name: String): String = if (isPatternToken(name)) name else "($name)"

fun withoutPatternDelimiters(name: String): String = if (isPatternToken(name)) name.substring(1, name.length - 1) else name

fun isOptional(key: String): Boolean = key.endsWith("?")

fun withoutOptionality(key: String): String = key.removeSuffix("?")

/** Wording of key and value mismatches for one kind of document. */
interface MismatchMessages {
    fun mismatchMessage(expected: String, actual: String): String
    fun unexpectedKey(keyLabel: String, keyName: String): String
    fun expectedKeyWasMissing(keyLabel: String, keyName: String): String
}
