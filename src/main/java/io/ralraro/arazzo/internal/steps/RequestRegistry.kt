/*
 * Collects request body and parameter patterns for a step, each keyed by its pattern and paired
 * with callbacks that turn resolved values into mutations. Every add operation returns a new
 * registry copy rather than changing this one, so callers must keep the returned value. Visitor
 * entries are applied to every request already registered, so they should follow the addHandler
 * and addRequests calls. resolvePatterns then merges the resolved patterns by identifier and runs
 * every callback to gather mutations.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.arazzo.internal.patterns.cache.MapCache
import io.ralraro.arazzo.internal.values.visitor.MutationVisitor
import io.ralraro.arazzo.internal.values.visitor.ValueEntry
import io.ralraro.arazzo.internal.values.visitor.ValueStrategy
import io.ralraro.arazzo.internal.request.ParameterRequest
import io.ralraro.arazzo.internal.request.PatternEntry
import io.ralraro.arazzo.internal.request.Request
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withPatternDelimiters

/**
 * The default visitor uses a fresh MapCache with flattening, and addWithVisitor relies on it.
 */
internal data class RequestRegistry(
    private val resolver: Resolver,
    private val requests: Map<Pattern, RequestEntry> = emptyMap(),
    private val visitor: MutationVisitor = MutationVisitor(MapCache(), ValueStrategy.FLATTEN)
) {
    fun addHandler(key: String, pattern: Pattern, handler: (Any) -> Result<Mutation>): RequestRegistry {
        // Bodyless patterns are ignored, and the same registry is returned unchanged.
        if (pattern is NoBodyPattern) return this
        // Re-adding a known pattern keeps its request but appends the handler and replaces
        // lastIdentifier, so the newest key names the pattern in resolvePatterns.
        return requests[pattern]?.let {
            val callBacks = it.callBacks + handler
            val updated = it.copy(callBacks = callBacks, lastIdentifier = key)
            copy(requests = requests + (pattern to updated))
        } ?: run {
            val entry = RequestEntry(Request.fromPattern(pattern, resolver), listOf(handler), key)
            copy(requests = requests + (pattern to entry))
        }
    }

    // Every parameter pattern is wrapped together with its key before being registered
    fun addRequests(key: String, requests: List<ParamRequest>): RequestRegistry = requests.fold(this) { acc, request ->
        acc.addEntry(key, request.copy(pattern = ParameterPattern(request.patternKey, request.pattern)))
    }

    /**
     * Skips bodyless patterns and flattens the rest into keyed value entries before applying them.
     */
    fun addWithVisitor(key: String, pattern: Pattern, handler: (PatternEntry) -> Result<Mutation>): RequestRegistry {
        if (pattern is NoBodyPattern) return this
        return applyVisitor(visitor.toPatterns(pattern, resolver, key), handler)
    }

    fun resolvePatterns(key: String): Pair<Map<String, Pattern>, List<Mutation>>  {
        // Requests whose toPattern yields null are dropped, and the rest are keyed by their
        // lastIdentifier.
        val patterns = requests.mapNotNull { (_, entry) ->
            entry.request.toPattern(resolver)?.let { entry.lastIdentifier to it }
        }
        val responses = collectResponses(key)
        // Entries that share an identifier are merged: a bodyless pattern is replaced, and two
        // JSON object patterns are joined with the later one's fields winning on clashes. Any
        // other pair throws.
        val combinedPatterns = patterns.fold(emptyMap<String, Pattern>()) { acc, (key, pattern) ->
            when {
                key !in acc -> acc + (key to pattern)
                acc[key] is NoBodyPattern -> acc + (key to pattern)
                acc[key] is JSONObjectPattern && pattern is JSONObjectPattern ->
                    acc + (key to (acc[key] as JSONObjectPattern).let { it.copy(pattern = it.pattern + pattern.pattern) })
                else -> throw UnsupportedOperationException("Cant combine patterns")
            }
        }
        return combinedPatterns to responses
    }

    /**
     * Resolves each request under a dotted key, so key "login" with identifier "body" gives
     * "login.body". It then runs the pattern-entry callbacks before the registered callbacks, and
     * any failed Result throws.
     */
    private fun collectResponses(key: String): List<Mutation> = requests.flatMap { (_, entry) ->
        val request = entry.request.resolveKey("$key.${entry.lastIdentifier}")
        val responses = request.patternEntries.map { it.callback(it).getOrThrow() }
        responses + entry.callBacks.map { it.invoke(request.value).getOrThrow() }
    }

    private fun applyVisitor(entries: Map<String, ValueEntry>, handler: (PatternEntry) -> Result<Mutation>): RequestRegistry =
        entries.entries.fold(this) { registry, (key, entry) ->
            val patternEntry = PatternEntry(key, entry.pattern, entry.isOptional, handler)
            // Each flattened entry is resolved against every registered request, not only the one
            // it came from.
            registry.copy(requests = registry.requests.mapValues { (_, entry) ->
                entry.copy(request = entry.request.resolve(patternEntry, resolver).unwrap())
            })
        }

    private fun addEntry(key: String, request: ParamRequest): RequestRegistry {
        // An existing entry gains the callback and the new key, as in addHandler.
        return requests[request.pattern]?.let {
            val callBacks = it.callBacks + request.callback
            val updated = it.copy(callBacks = callBacks, lastIdentifier = key)
            copy(requests = requests + (request.pattern to updated))
        } ?: let {
            // A new parameter request is resolved with the lookup path set to the delimited
            // parameter key.
            val entry = ParameterRequest(request.patternKey, Request.fromPattern(request.pattern, resolver.updateLookupPath(withPatternDelimiters(request.patternKey))))
            copy(requests = requests + (request.pattern to RequestEntry(entry,  listOf(request.callback), key)))
        }
    }
}
