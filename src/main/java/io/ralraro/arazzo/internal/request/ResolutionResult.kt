/*
 * Holds the three outcomes of resolving a Request against an entry. unwrap returns the request
 * that each outcome carries: the match, the remaining request, or the original request.
 */
package io.ralraro.arazzo.internal.request

sealed interface ResolutionResult {
    data class Unresolved(val self: Request) : ResolutionResult
    data class PartiallyResolved(val remaining: Request) : ResolutionResult

    data class Resolved(val resolved: PatternMatch) : ResolutionResult {
        companion object {
            fun create(request: Request, entry: PatternEntry): ResolutionResult {
                // The match takes its key from the entry, not from the request, and lists that
                // entry as its only one.
                return Resolved(PatternMatch.of(entry.key, request.pattern, request.isOptional, listOf(entry)))
            }
        }
    }

    fun unwrap(): Request = when (this) {
        is Resolved -> this.resolved
        is PartiallyResolved -> this.remaining
        is Unresolved -> this.self
    }

    fun isResolved(): Boolean = this is Resolved
    fun isPartiallyResolved(): Boolean = this is PartiallyResolved
    fun isUnresolved(): Boolean = this is Unresolved
}
