/*
 * Supplies the version text of ralraro-kafka and the async core it is built on.
 */
package io.ralraro.kafka.internal.cli.commands

import picocli.CommandLine
import io.ralraro.async.ralraro.async.core.VersionInfo as AsyncCoreVersionInfo
import io.ralraro.async.ralraro.kafka.VersionInfo as KafkaVersionInfo

class KafkaVersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> = arrayOf(
        "${KafkaVersionInfo.name} ${KafkaVersionInfo.describe()} (${KafkaVersionInfo.gitShortCommit})",
        "${AsyncCoreVersionInfo.name} ${AsyncCoreVersionInfo.describe()} (${AsyncCoreVersionInfo.gitShortCommit})",
    )
}
