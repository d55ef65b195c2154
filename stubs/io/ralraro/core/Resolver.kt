// Stand-in for the maker's io.ralraro.core library (type resolver and example dictionary); written from its callers here.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.MismatchMessages
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

object BreadCrumb {
    /** Where path parameter values sit in an example's data object: path.<name>. */
    const val PARAM_PATH = "path."
}

/** Example values by dotted path (e.g. "query.id"); generation takes them in place of random values. */
class Dictionary(private val data: JSONObjectValue = JSONObjectValue()) {
    fun lookup(path: String): Value? =
        path.split(".").filter { it.isNotEmpty() }.fold<String, Value?>(data) { current, key -> (current as? JSONObjectValue)?.jsonObject?.get(key) }
            .takeIf { path.isNotEmpty() }

    companion object {
        fun from(values: Map<String, Value>): Dictionary = Dictionary(JSONObjectValue(values))
    }
}

/** A key that is declared but missing (missing = true) or present but not declared. */
data class KeyError(val name: String, val missing: Boolean) {
    fun missingKeyToResult(keyLabel: String, mismatchMessages: MismatchMessages): Result.Failure =
        Result.Failure(
            if (missing) mismatchMessages.expectedKeyWasMissing(keyLabel, name) else mismatchMessages.unexpectedKey(keyLabel, name)
        ).breadCrumb(name)
}

data class Resolver(
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val dictionary: Dictionary = Dictionary(),
    val newMode: String? = null,
    val cyclePath: List<String> = emptyList(),
    val lookupPath: String = "",
) {
    fun getPattern(typeAlias: String): Pattern =
        newPatterns[withPatternDelimiters(typeAlias)] ?: throw ContractException("Type $typeAlias is not defined")

    /** The dictionary's value at the current lookup path when the pattern accepts it, else a generated one. */
    fun generate(pattern: Pattern): Value {
        val given = dictionary.lookup(lookupPath)
        if (given != null) {
            if (pattern.matches(given, this).isSuccess()) return given
            if (given is StringValue) runCatching { pattern.parse(given.string, this) }.getOrNull()?.let { return it }
        }
        return pattern.generate(this)
    }

    /** Is the pattern a named type already being generated further up? */
    fun isCyclic(pattern: Pattern): Boolean = pattern is DeferredPattern && pattern.typeAlias in cyclePath

    fun withCycleStep(typeAlias: String): Resolver = copy(cyclePath = cyclePath + typeAlias)

    fun forKey(key: String): Resolver = updateLookupPath(listOf(lookupPath, withoutOptionality(key)).filter { it.isNotEmpty() }.joinToString("."))

    fun updateLookupPath(path: String): Resolver = copy(lookupPath = path)

    /** Declared keys missing from the actual map, and actual keys that are not declared. */
    fun findKeyErrorList(pattern: Map<String, Pattern>, actual: Map<String, Any?>): List<KeyError> {
        val declared = pattern.keys.map(::withoutOptionality).toSet()
        return pattern.keys.filter { !isOptional(it) && it !in actual }.map { KeyError(it, true) } +
            actual.keys.filter { it !in declared }.map { KeyError(it, false) }
    }
}

