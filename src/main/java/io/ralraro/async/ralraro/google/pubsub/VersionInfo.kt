/*
 * Holds fixed, read-only build metadata for the Google Pub/Sub module as string values on a
 * singleton object.
 */
package io.ralraro.async.ralraro.google.pubsub

object VersionInfo {
    @get:JvmName("getVersion")
    val version: String = "1.5.2"
    @get:JvmName("getGitCommit")
    val gitCommit: String = "8acd85de9103c79d7185d6a5efdc90b41cb40d5f"
    @get:JvmName("getGitShortCommit")
    val gitShortCommit: String = "8acd85de"
    @get:JvmName("getGroup")
    val group: String = "io.ralraro.async"
    /**
     * From Java, this is read through getName(), as the annotation sets.
     */
    @get:JvmName("getName")
    val name: String = "ralraro-google-pubsub"
    /**
     * Returns only the v-prefixed version, here "v1.5.2", without the name or commit.
     */
    fun describe(): String = "v${version}"
}
