/*
 * One coverage report row per operation, with its JSON property names fixed to the field names.
 */
package io.ralraro.async.core.report

import com.fasterxml.jackson.annotation.JsonProperty

data class CoverageReportOperation(
    @JsonProperty("operation")
    val operation: String,
    @JsonProperty("channel")
    val channel: String,
    @JsonProperty("action")
    val action: String,
    @JsonProperty("coverageStatus")
    val coverageStatus: String,
)
