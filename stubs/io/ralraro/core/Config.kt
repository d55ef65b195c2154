// Stand-in for the maker's io.ralraro.core library (the tool's configuration document); written from its callers here.
package io.ralraro.core

import io.ralraro.core.config.v3.SpecExecutionConfig

@Suppress("EnumEntryName")
enum class SourceProvider { filesystem }

data class Source(val provider: SourceProvider = SourceProvider.filesystem, val specs: List<SpecExecutionConfig> = emptyList())

data class RalraroConfig(val version: Int? = null, val sources: List<Source> = emptyList())
