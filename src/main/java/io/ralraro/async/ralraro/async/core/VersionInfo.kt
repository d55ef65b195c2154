/*
 * Holds fixed, read-only build metadata for the async core module as string values on a singleton
 * object.
 */
package io.ralraro.async.ralraro.async.core

object VersionInfo {
    /**
     * The annotation fixes the JVM getter name, so Java callers call getVersion().
     */
    @get:JvmName("getVersion")
    val version: String = "1.5.2"
    @get:JvmName("getGitCommit")
    val gitCommit: String = "8acd85de9103c79d7185d6a5efdc90b41cb40d5f"
    @get:JvmName("getGitShortCommit")
    val gitShortCommit: String = "8acd85de"
    @get:JvmName("getGroup")
    val group: String = "io.ralraro.async"
    @get:JvmName("getName")
    val name: String = "ralraro-async-core"
    /**
     * Prefixes the version with a lowercase v, giving "v1.5.2".
     */
    fun describe(): String = "v${version}"
}
