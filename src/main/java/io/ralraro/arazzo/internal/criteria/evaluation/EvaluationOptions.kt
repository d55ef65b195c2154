/*
 * How criteria are evaluated: negated asks for the constraints under which they fail.
 */
package io.ralraro.arazzo.internal.criteria.evaluation

import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.assertion.conversion.CriterionConverter
import io.ralraro.arazzo.internal.assertion.model.CriterionContext

data class EvaluationOptions(val negated: Boolean = false)

// Evaluates criteria joined with AND into path-to-constraint entries.
class CriteriaEvaluator(private val criteria: List<Criteria>) {
    fun evaluate(state: Map<String, Any?>, options: EvaluationOptions): Map<String, Any?> =
        CriterionConverter.toAssertion(criteria)?.evaluate(state, CriterionContext(options.negated)).orEmpty()
}
