/*
 * Maps the three action kinds to and from the strings that Jackson reads and writes in Arazzo
 * documents.
 */
package io.ralraro.arazzo.internal.action

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.core.pattern.ContractException

enum class ActionType(@field:JsonProperty("value") val value: String) {
    GOTO("goto"),
    END("end"),
    RETRY("retry");

    @JsonValue
    override fun toString(): String {
        return value
    }

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ActionType {
            // Matching is exact and case-sensitive, so "GOTO" or any unknown string throws a
            // ContractException that carries the rejected value.
            return ActionType.entries.firstOrNull { it.value == value }
                ?: throw ContractException("Action type not supported: $value", value)
        }
    }
}
