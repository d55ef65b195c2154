/*
 * Holds fixed, read-only build metadata for the Kafka module as string values on a singleton
 * object.
 */
package io.ralraro.async.ralraro.kafka

object VersionInfo {
    @get:JvmName("getVersion")
    val version: String = "1.5.2"
    @get:JvmName("getGitCommit")
    val gitCommit: String = "8acd85de9103c79d7185d6a5efdc90b41cb40d5f"
    /**
     * The short commit holds the first eight characters of gitCommit; both are literals.
     */
    @get:JvmName("getGitShortCommit")
    val gitShortCommit: String = "8acd85de"
    @get:JvmName("getGroup")
    val group: String = "io.ralraro.async"
    @get:JvmName("getName")
    val name: String = "ralraro-kafka"
    /**
     * Builds "v1.5.2" from version on each call.
     */
    fun describe(): String = "v${version}"
}
