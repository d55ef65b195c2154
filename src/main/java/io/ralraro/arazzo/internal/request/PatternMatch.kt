/*
 * The outcome of resolving a request: the entries (outputs of earlier steps) that supplied its
 * values, and the value to send, where each leaf is a runtime expression: the output expression of
 * the entry that resolved it, or the key it is asked under (e.g. "$inputs.step.field") otherwise.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

data class PatternMatch(
    val key: String,
    override val pattern: Pattern,
    override val isOptional: Boolean,
    val patternEntries: List<PatternEntry>,
    val value: Any,
) : Request {
    override fun resolve(entry: PatternEntry, resolver: Resolver): ResolutionResult = ResolutionResult.Resolved(this)
    override fun toPattern(resolver: Resolver): Pattern? = null
    override fun resolveKey(name: String): PatternMatch = this
    override fun depth(): Int = 1
    override fun isLeaf(): Boolean = true

    companion object {
        fun of(key: String, pattern: Pattern, isOptional: Boolean, entries: List<PatternEntry>): PatternMatch =
            PatternMatch(key, pattern, isOptional, entries, entries.firstOrNull()?.let { outputReference(it.key) } ?: "\$$key".replace("$$", "$"))

        // "$steps.s1.outputs.data.id" gives "$steps.s1.outputs.dataId", the output name the step registers.
        private fun outputReference(key: String): String {
            val match = Regex("^\\\$steps\\.([^.]+)\\.outputs(.*)$").find(key) ?: return key
            val rest = match.groupValues[2].trim('.')
            return if (rest.isEmpty()) key else "\$steps.${match.groupValues[1]}.outputs.${ExpressionHelpers.toOutputName(rest)}"
        }

        /** Joins the matches of an object's fields (or a list's element) into one match. */
        fun combine(key: String, pattern: Pattern, isOptional: Boolean, fields: Map<String, PatternMatch>, isList: Boolean): PatternMatch {
            val value: Any = if (isList) fields.values.map { it.value } else fields.mapValues { it.value.value }
            return PatternMatch(key, pattern, isOptional, fields.values.flatMap { it.patternEntries }, value)
        }
    }
}
