/*
 * Joins assertions with AND or OR. AND needs every part, so their constraints are merged; OR is
 * met by one part, so the first part's constraints are used. Under negation AND and OR swap.
 */
package io.ralraro.arazzo.internal.assertion.model

import io.ralraro.arazzo.internal.assertion.Assertion

data class CompositeAssertion(val assertions: List<Assertion>, val operator: Operator) : Assertion {
    enum class Operator { AND, OR }

    override fun evaluate(state: Map<String, Any?>, context: CriterionContext): Map<String, Any?> {
        val effective = if (context.negated) (if (operator == Operator.AND) Operator.OR else Operator.AND) else operator
        val parts = assertions.map { it.evaluate(state, context) }
        return when (effective) {
            Operator.AND -> parts.fold(emptyMap()) { acc, part -> acc + part }
            Operator.OR -> parts.firstOrNull().orEmpty()
        }
    }
}
