/*
 * Merges the newPatterns of every workflow's resolver into one Resolver; on duplicate keys, a
 * later workflow's pattern overwrites an earlier one.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.core.Resolver

class WorkflowGroup(val workflows: List<ExecutionContext>) {
    fun toResolver(): Resolver {
        return workflows
            .map { it.resolver }
            .let { resolvers ->
                val newPatterns = buildMap { resolvers.forEach { putAll(it.newPatterns) } }
                Resolver(newPatterns = newPatterns)
            }
    }
}
