/*
 * A small thread-safe cache keyed by any value, and the cache of requests built from patterns.
 */
package io.ralraro.arazzo.internal.patterns.cache

import io.ralraro.arazzo.internal.request.ObjectRequest
import io.ralraro.arazzo.internal.request.PrimitiveRequest
import io.ralraro.arazzo.internal.request.Request
import io.ralraro.arazzo.internal.steps.ParameterPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality

class MapCache<K, V> {
    private val entries = HashMap<K, V>()

    @Synchronized
    fun getOrPut(key: K, compute: () -> V): V = entries[key] ?: compute().also { entries[key] = it }
}

/** Builds the request tree for a pattern: objects become ObjectRequests, scalars PrimitiveRequests. */
class PatternCache(private val cache: MapCache<Pair<Pattern, Resolver>, Request>) {
    fun getOrCreate(pattern: Pattern, resolver: Resolver): Request =
        cache.getOrPut(pattern to resolver) { create("", pattern, resolver, false) }

    private fun create(key: String, pattern: Pattern, resolver: Resolver, optional: Boolean): Request {
        if (pattern is ParameterPattern) return create(key, pattern.delegate, resolver, optional)
        return when (val resolved = resolvedHop(pattern, resolver)) {
            is JSONObjectPattern -> ObjectRequest(key, resolved, optional, resolved.pattern.map { (name, child) ->
                create(name, child, resolver, name.endsWith("?"))
            })
            is ListPattern -> ObjectRequest(key, resolved, optional, listOf(create("[0]", resolved.pattern, resolver, true)))
            is ScalarType -> PrimitiveRequest(withoutOptionality(key), resolved, optional)
            else -> ObjectRequest(key, resolved, optional, emptyList())
        }
    }
}
