/*
 * Holds report metadata for one specification, which Jackson reads and writes under the JSON key
 * named in each field's annotation.
 */
package io.ralraro.async.core.report

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Only repository and branch are optional, and they default to null.
 */
data class CoverageReportMetadata(
    @JsonProperty("type")
    val type: String,
    @JsonProperty("repository")
    val repository: String? = null,
    @JsonProperty("branch")
    val branch: String? = null,
    @JsonProperty("specification")
    val specification: String,
    @JsonProperty("serviceType")
    val serviceType: String,
    @JsonProperty("operations")
    val operations: List<CoverageReportOperation>
)
