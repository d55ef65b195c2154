package io.ralraro.arazzo.internal.action

data class ExtractedServer(val protocol: Protocol, val host: String, val port: Int = 0, val path: String = "") {
    companion object {
        fun parse(value: String): ExtractedServer = when {
            value.startsWith("http://") -> parseHostPort(value, Protocol.HTTP, "http://")
            value.startsWith("https://") -> parseHostPort(value, Protocol.HTTPS, "https://")
            value.startsWith("pubsub://") -> parseHostPort(value, Protocol.GOOGLE_PUB_SUB, "pubsub://")
            else -> parseHostPort(value = value, protocol = Protocol.KAFKA, prefix = "kafka://")
        }

        private fun parseHostPort(value: String, protocol: Protocol, prefix: String): ExtractedServer {
            val remaining = value.removePrefix(prefix)
            // The text after the first colon and before the path becomes the port, and a missing or
            // non-numeric port gives 0. For example, "broker:9092" gives host "broker" with port
            // 9092, "broker" gives port 0, and "api:8080/v1" gives port 8080 and path "/v1".
            val hostPort = remaining.substringBefore("/")
            val (host, port) = hostPort.split(":").let { parts ->
                parts[0] to (parts.getOrNull(1)?.toIntOrNull() ?: 0)
            }
            return ExtractedServer(protocol = protocol, host = host, port = port, path = remaining.removePrefix(hostPort))
        }
    }

    fun standardUrl(): String = when (protocol) {
        Protocol.HTTP -> "http://$host${if (port > 0) ":$port" else ""}$path"
        Protocol.HTTPS -> "https://$host${if (port > 0) ":$port" else ""}$path"
        else -> throw UnsupportedOperationException("No standard URL for protocol $protocol")
    }

    /**
     * Kafka addresses are rendered without a scheme, pubsub keeps its prefix, and HTTP or HTTPS
     * defer to standardUrl.
     */
    fun toUrl(): String = when (protocol) {
        Protocol.KAFKA -> "$host${if (port > 0) ":$port" else ""}$path"
        Protocol.GOOGLE_PUB_SUB -> "pubsub://$host${if (port > 0) ":$port" else ""}$path"
        else -> standardUrl()
    }
}
