/*
 * The shape a step's criteria demand of a response: each constrained path with its expected
 * value or Presence. accepts tells whether a status code meets the statusCode constraint.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.assertion.Assertion
import io.ralraro.arazzo.internal.assertion.conversion.CriterionConverter
import io.ralraro.arazzo.internal.assertion.model.CriterionContext

data class CriteriaSchema(val assertion: Assertion) {
    fun constraints(): Map<String, Any?> = assertion.evaluate(emptyMap(), CriterionContext())

    fun accepts(status: Int): Boolean = when (val expected = constraints()["statusCode"]) {
        is Number -> expected.toInt() == status
        else -> true
    }

    companion object {
        fun from(criteria: List<Criteria>): CriteriaSchema? = CriterionConverter.toAssertion(criteria)?.let(::CriteriaSchema)
    }
}
