/*
 * Turns a textual path into an ordered list of segments, each either a map key or a list index, so
 * a nested Node tree can be walked or built step by step. A path containing a slash is read in
 * JSON Pointer style, and any other path is read as dotted and bracketed notation such as a.b[0].
 * Every segment keeps the whole input and its cumulative path, and can create the empty container
 * node that its step addresses.
 */
package io.ralraro.arazzo.internal.convert

import kotlin.reflect.KClass

sealed class PathSegment {
    /**
     * pathSoFar is the prefix of the path up to and including this segment, while parsedPath is
     * the whole string given to parse.
     */
    abstract val pathSoFar: String
    abstract val parsedPath: String
    /**
     * This is the Node subtype that toNode returns for the same segment: ListNode for an IndexSegment and
     * MapNode for a KeySegment.
     */
    abstract val nodeClass: KClass<out Node<*>>

    abstract fun toNode(): Node<*>

    data class IndexSegment(
        val index: Int,
        override val parsedPath: String,
        override val pathSoFar: String,
    ) : PathSegment() {
        fun toListNode(): Node.ListNode<*> = Node.ListNode<Node<*>>(mutableListOf())
        override val nodeClass: KClass<out Node<*>> = Node.ListNode::class

        override fun toNode(): Node<*> = toListNode()
    }

    data class KeySegment(
        val key: String,
        override val parsedPath: String,
        override val pathSoFar: String,
    ) : PathSegment() {
        fun toMapNode(): Node.MapNode<*> = Node.MapNode<Node<*>>(mutableMapOf())
        override val nodeClass: KClass<out Node<*>> = Node.MapNode::class

        override fun toNode(): Node<*> = toMapNode()
    }

    companion object PathParser {
        /**
         * Matches either a run of characters with no brackets or dots, read as a key, or a
         * bracketed integer with an optional minus, read as an index; dots and other unmatched
         * text only separate matches.
         */
        private val segmentRegex = """([^\[\].]+)|\[(-?\d+)]""".toRegex()
        private const val separator = "/"

        fun parse(
            path: String
        ): List<PathSegment> {
            if (path.isBlank()) return emptyList()

            // Any slash selects pointer parsing, so in "a/b[0]" the piece "b[0]" stays one key.
            val segments = if (path.contains(separator)) {
                parsePointer(
                    path = path,
                )
            } else {
                parseBrackets(
                    path = path,
                )
            }
            // A blank path gives an empty list, but a non-blank path that gives no segments, such
            // as "/" or "[]", is rejected.
            if (segments.isEmpty()) {
                throw IllegalArgumentException("Invalid path: $path")
            }
            return segments

        }

        private fun parsePointer(
            path: String,
        ): List<PathSegment> {
            var segmentSoFar: List<PathSegment> = emptyList()
            // Empty pieces, such as the one before a leading slash, are dropped, and ~1 is decoded
            // before ~0 so that "~01" becomes "~1" rather than "/".
            path.split(separator).filter {
                it.isNotBlank()
            }.map {
                it.replace("~1", "/").replace("~0", "~")
            }.forEach {
                val parent = segmentSoFar.lastOrNull()?.pathSoFar
                // The cumulative path has no leading slash: "/a/0" gives pathSoFar "a" and then
                // "a/0".
                val currentPath = listOfNotNull(parent, it).joinToString(separator)
                // Any piece that parses as an Int, including "-1", becomes an Index, and every
                // other piece becomes a Key.
                if (it.toIntOrNull() != null) {
                    segmentSoFar = segmentSoFar + IndexSegment(
                        index = it.toInt(),
                        parsedPath = path,
                        pathSoFar = currentPath,
                    )
                } else {
                    segmentSoFar = segmentSoFar + KeySegment(
                        key = it,
                        parsedPath = path,
                        pathSoFar = currentPath,
                    )
                }
            }
            return segmentSoFar
        }

        private fun parseBrackets(
            path: String,
        ): List<PathSegment> {
            var segmentSoFar = emptyList<PathSegment>()
            // For "a.b[2]" the matches are a, b and [2], which give Key a, Key b and Index 2.
            segmentRegex.findAll(path).forEach { segment ->
                val parent = segmentSoFar.lastOrNull()?.pathSoFar ?: ""
                // The raw match text is passed on with its brackets, for example "[2]".
                val pathSoFar = parent.appendSegment(segment.value)
                val current = when {
                    segment.groups[1] != null -> {
                        // identifier
                        KeySegment(
                            key = segment.groupValues[1],
                            parsedPath = path,
                            pathSoFar = pathSoFar,
                        )
                    }

                    segment.groups[2] != null -> {
                        // index
                        IndexSegment(
                            index = segment.groupValues[2].toInt(),
                            parsedPath = path,
                            pathSoFar = pathSoFar,
                        )
                    }

                    else -> {
                        error("Invalid key segment: ${segment.value}")
                    }
                }
                segmentSoFar = segmentSoFar + current
            }
            return segmentSoFar
        }

    }
}
