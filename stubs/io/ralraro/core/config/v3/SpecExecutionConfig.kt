// Stand-in for the maker's io.ralraro.core library (version 3 spec entries of the configuration); written from its callers here.
package io.ralraro.core.config.v3

sealed interface SpecExecutionConfig {
    sealed interface ObjectValue : SpecExecutionConfig {
        /** The specs at these paths are served under this base URL. */
        data class FullUrl(val baseUrl: String, val paths: List<String>) : ObjectValue
    }
}
