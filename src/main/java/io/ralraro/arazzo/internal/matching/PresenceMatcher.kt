/*
 * Narrows a pattern so the value at childKey (a dotted path) is missing: an optional key ("name?")
 * is dropped, a required key cannot be missing and gives null.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

class PresenceMatcher {
    fun match(pattern: Pattern, childKey: String, resolver: Resolver): Pattern? {
        val objectPattern = resolvedHop(pattern, resolver) as? JSONObjectPattern ?: return null
        val head = childKey.substringBefore(".")
        val rest = childKey.substringAfter(".", "")
        val optionalKey = "$head?"
        if (rest.isEmpty()) {
            return when {
                optionalKey in objectPattern.pattern -> objectPattern.copy(pattern = objectPattern.pattern - optionalKey)
                head in objectPattern.pattern -> null
                else -> objectPattern
            }
        }
        // A missing optional parent also leaves the child missing.
        if (optionalKey in objectPattern.pattern) return objectPattern.copy(pattern = objectPattern.pattern - optionalKey)
        val child = objectPattern.pattern[head] ?: return objectPattern
        val narrowed = match(child, rest, resolver) ?: return null
        return objectPattern.copy(pattern = objectPattern.pattern + (head to narrowed))
    }
}
