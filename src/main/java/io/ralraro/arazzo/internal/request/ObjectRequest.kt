/*
 * A request for an object or a list: its children are resolved one entry at a time. It is
 * Resolved when every child is, PartiallyResolved once any child is, and its remaining pattern
 * lists only the children still unresolved, optional ones too.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.convert.ExpressionHelpers
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern

data class ObjectRequest(
    val key: String,
    override val pattern: Pattern,
    override val isOptional: Boolean,
    val children: List<Request>,
) : Request {
    override fun depth(): Int = 1 + (children.maxOfOrNull { it.depth() } ?: 0)
    override fun isLeaf(): Boolean = children.isEmpty()

    override fun resolve(entry: PatternEntry, resolver: Resolver): ResolutionResult {
        // A scalar field is matched by its own name against the last name of the entry's key, and
        // the match keeps the whole entry, whose key is the output expression.
        val name = ExpressionHelpers.toKey(entry.key).substringAfterLast('.')
        val updatedChildren = children.map { child ->
            if (child !is PrimitiveRequest) return@map child.resolve(entry, resolver).unwrap()
            val result = child.resolve(entry.copy(key = name), resolver)
            if (result.isResolved()) PatternMatch.of(child.key, child.pattern, child.isOptional, listOf(entry)) else child
        }
        if (updatedChildren == children) return ResolutionResult.Unresolved(this)
        val updated = copy(children = updatedChildren)
        val done = updatedChildren.all { it is PatternMatch }
        return if (done) ResolutionResult.Resolved(updated.resolveKey(key)) else ResolutionResult.PartiallyResolved(updated)
    }

    override fun toPattern(resolver: Resolver): Pattern? {
        val remaining = children.mapNotNull { child -> child.toPattern(resolver)?.let { childKey(child) to it } }
        if (remaining.isEmpty()) return if (children.isEmpty()) pattern else null
        return when (pattern) {
            is ListPattern -> pattern.copy(pattern = remaining.single().second)
            is JSONObjectPattern -> pattern.copy(pattern = remaining.toMap())
            else -> pattern
        }
    }

    override fun resolveKey(name: String): PatternMatch {
        val isList = pattern is ListPattern
        val fields = children.associate { child ->
            val field = childKey(child).removeSuffix("?")
            field to child.resolveKey(ExpressionHelpers.combinePath(name, if (isList) "[0]" else field))
        }
        return PatternMatch.combine(name, pattern, isOptional, fields, isList)
    }

    private fun childKey(child: Request): String = when (child) {
        is ObjectRequest -> child.key
        is PrimitiveRequest -> if (child.isOptional) "${child.key}?" else child.key
        is PatternMatch -> child.key.substringAfterLast('.')
        is ParameterRequest -> child.key
        else -> ""
    }
}
