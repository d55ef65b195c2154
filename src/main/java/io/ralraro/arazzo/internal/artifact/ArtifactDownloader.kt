/*
 * download is the only entry point. A local path only resolves and canonicalizes a file. A remote
 * URL is fetched only when its cache file is absent, so later calls reuse the copy.
 */
package io.ralraro.arazzo.internal.artifact

import io.ralraro.core.pattern.ContractException
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Gives a local file for a source description url: http(s) urls are fetched once into cacheDir, others are files beside the spec. */
class ArtifactDownloader(private val cacheDir: File = File(System.getProperty("java.io.tmpdir"), "arazzo-artifacts")) {
    /**
     * Lazy, so purely local use never builds a client.
     */
    private val client by lazy { HttpClient.newHttpClient() }

    fun download(url: String, baseDir: File): File {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // An absolute path is used as given. A relative one is resolved against baseDir, so
            // "specs/a.yaml" with baseDir /w gives /w/specs/a.yaml.
            return File(url).takeIf { it.isAbsolute } ?: baseDir.resolve(url).canonicalFile
        }
        // The name is the URL's hash in hex plus its last path segment, or "spec" when the URL
        // ends in '/'. For example, ".../openapi.yaml" gives "<hex>-openapi.yaml".
        val target = cacheDir.resolve(url.hashCode().toUInt().toString(16) + "-" + url.substringAfterLast('/').ifEmpty { "spec" })
        // An existing file is returned without a request, so it is never refreshed.
        if (target.exists()) return target
        cacheDir.mkdirs()
        // The body is streamed straight into the cache file.
        val response = client.send(HttpRequest.newBuilder(URI(url)).GET().build(), HttpResponse.BodyHandlers.ofFile(target.toPath()))
        if (response.statusCode() !in 200..299) {
            // Removed so that the exists check above does not return a failed body later.
            target.delete()
            throw ContractException("Could not download $url, status ${response.statusCode()}", url)
        }
        return target
    }
}
