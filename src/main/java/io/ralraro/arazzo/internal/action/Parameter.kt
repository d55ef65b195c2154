/*
 * Jackson-bound step parameters and their location, plus protocol and outcome types shared by the
 * action code. Locations read their JSON text without regard to case, and any other text raises a
 * ContractException.
 */
package io.ralraro.arazzo.internal.action

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.core.pattern.ContractException

/**
 * Bound from JSON, where the location arrives under the key "in".
 */
data class Parameter(
    @JsonProperty("name") val name: String,
    @JsonProperty("in") val location: ParameterLocation,
    @JsonProperty("value") val value: ExpressionOrValue,
)

/**
 * label is what Jackson writes for a location.
 */
enum class ParameterLocation(@get:JsonValue val label: String) {
    PATH("path"), QUERY("query"), HEADER("header"), COOKIE("cookie");

    /** The dictionary section a parameter value is written to, e.g. query.id. */
    fun prefix(): String = label

    companion object {
        /**
         * Used by Jackson to read a location. "Query" and "QUERY" both give QUERY, and an unknown
         * text such as "body" throws.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ParameterLocation = entries.firstOrNull { it.label.equals(value, ignoreCase = true) }
            ?: throw ContractException("Parameter location not supported: $value", value)
    }
}

typealias FailureAction = ArazzoFailureAction

enum class Protocol { HTTP, HTTPS, KAFKA, GOOGLE_PUB_SUB }

typealias ServerProtocol = Protocol

/** Candidate outcomes of a step, split by whether its criteria passed. */
data class Outcomes<T>(val passed: List<T>, val failed: List<T>)
