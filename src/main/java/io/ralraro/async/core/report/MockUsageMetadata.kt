/*
 * Holds mock usage metadata for one specification, with the same shape as CoverageReportMetadata
 * but a list of MockUsageOperation entries.
 */
package io.ralraro.async.core.report

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Repository and branch may be left out and then stay null; every other field must be given.
 */
data class MockUsageMetadata(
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
    val operations: List<MockUsageOperation>,
)
