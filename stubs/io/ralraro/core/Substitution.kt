// Stand-in for the maker's io.ralraro.core library (value substitution); written from its callers here.
package io.ralraro.core

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/** Replaces strings of the form "$(name)" by the value held for that name. */
data class Substitution(val variables: Map<String, Value> = emptyMap()) {
    fun resolve(value: Value): Value = when (value) {
        is StringValue -> value.string.takeIf { it.startsWith("$(") && it.endsWith(")") }
            ?.let { variables[it.substring(2, it.length - 1)] } ?: value
        is JSONObjectValue -> JSONObjectValue(value.jsonObject.mapValues { resolve(it.value) })
        is JSONArrayValue -> JSONArrayValue(value.list.map { resolve(it) })
        else -> value
    }
}
