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
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters

class MapCache<K, V> {
    private val entries = HashMap<K, V>()

    @Synchronized
    fun getOrPut(key: K, compute: () -> V): V = entries[key] ?: compute().also { entries[key] = it }
}

/**
 * Builds the request tree for a pattern: objects and lists become ObjectRequests, any other pattern
 * a PrimitiveRequest leaf. The root is named by the resolver's lookup path, e.g. "(petId)" gives "petId".
 */
class PatternCache(private val cache: MapCache<Pair<Pattern, Resolver>, Request>) {
    fun getOrCreate(pattern: Pattern, resolver: Resolver): Request =
        cache.getOrPut(pattern to resolver) { create(withoutPatternDelimiters(resolver.lookupPath), pattern, resolver, false) }

    private fun create(key: String, pattern: Pattern, resolver: Resolver, optional: Boolean): Request {
        if (pattern is ParameterPattern) return create(key, pattern.delegate, resolver, optional)
        return when (val resolved = resolvedHop(pattern, resolver)) {
            is JSONObjectPattern -> ObjectRequest(key, resolved, optional, resolved.pattern.map { (name, child) ->
                create(name, child, resolver, name.endsWith("?"))
            })
            is ListPattern -> ObjectRequest(key, resolved, optional, listOf(create("[0]", resolved.pattern, resolver, true)))
            else -> PrimitiveRequest(withoutOptionality(key), resolved, optional)
        }
    }
}
