/*
 * One operation entry in the mock usage metadata, holding its channel, action and an integer count
 * under the annotated JSON keys.
 */
package io.ralraro.async.core.report

import com.fasterxml.jackson.annotation.JsonProperty

data class MockUsageOperation(
    @JsonProperty("operation")
    val operation: String,
    @JsonProperty("channel")
    val channel: String,
    @JsonProperty("action")
    val action: String,
    @JsonProperty("count")
    val count: Int,
)
