/*
 * Sets the contract for request nodes: they resolve against PatternEntry values, report their
 * depth and whether they are leaves, and rebuild a Pattern. fromPattern creates instances through
 * one PatternCache held in the companion object, so every caller shares the same cache.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.arazzo.internal.patterns.cache.MapCache
import io.ralraro.arazzo.internal.patterns.cache.PatternCache
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

interface Request {
    val pattern: Pattern
    val isOptional: Boolean
    fun resolve(entry: PatternEntry, resolver: Resolver): ResolutionResult
    fun toPattern(resolver: Resolver): Pattern?
    fun resolveKey(name: String): PatternMatch

    /**
     * Returns null unless an implementation overrides it.
     */
    fun getDefaultValue(resolver: Resolver): Any? = null

    fun depth(): Int
    fun isLeaf(): Boolean

    // The entry's pattern must be compatible with this one, and a value generated from it must match this pattern
    fun matchesEntry(entry: PatternEntry, resolver: Resolver): Boolean {
        // The structural check runs first and returns early, so generate is only called on
        // patterns that are compatible.
        val structureResult = ExpressionHelpers.matchPattern(pattern, entry.pattern, resolver)
        if (!structureResult.isSuccess()) return false

        val generatedValue = entry.pattern.generate(resolver)
        val valueResult = pattern.matches(generatedValue, resolver)
        return valueResult.isSuccess()
    }

    companion object {
        /**
         * A single instance, shared by all callers of fromPattern.
         */
        private val requestBuilder = PatternCache(MapCache())

        fun fromPattern(pattern: Pattern, resolver: Resolver): Request {
            return requestBuilder.getOrCreate(pattern, resolver)
        }
    }
}
