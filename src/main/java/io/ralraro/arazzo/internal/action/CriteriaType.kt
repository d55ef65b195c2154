/*
 * Lists the supported criteria types with their serialized strings. Jackson writes the string
 * through toString and reads it back through parse.
 */
package io.ralraro.arazzo.internal.action

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.core.pattern.ContractException

enum class CriteriaType(@field:JsonProperty("value") val value: String) {
    SIMPLE("simple"),
    REGEX("regex"),
    JSON_PATH("jsonpath"),
    XPATH("xpath");

    @JsonValue
    override fun toString(): String = value

    companion object {
        @JvmStatic
        @JsonCreator
        fun parse(value: String) = CriteriaType.entries.firstOrNull { it.value == value } ?: throw ContractException("Criteria type not supported: $value", value)
    }
}
