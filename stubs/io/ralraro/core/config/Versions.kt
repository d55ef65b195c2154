// Stand-in for the maker's io.ralraro.core library (configuration versions); written from its callers here.
package io.ralraro.core.config

import io.ralraro.core.RalraroConfig

object RalraroConfigVersion {
    const val LATEST = 3

    /** This stand-in knows only the latest layout, so converting marks the document with its version. */
    fun convertToLatestVersionedConfig(config: RalraroConfig): RalraroConfig = config.copy(version = LATEST)
}
