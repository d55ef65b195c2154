/*
 * Tells whether a list of criteria already holds a given simple condition, comparing the parsed
 * forms so spacing and "$x" against "$x" written as a pointer do not matter.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.action.CriteriaType
import io.ralraro.arazzo.internal.assertion.conversion.CriterionConverter

object CriteriaMatcher {
    fun matches(criteria: List<Criteria>, condition: String): Boolean {
        val expected = CriterionConverter.toAssertion(Criteria(condition, type = CriteriaType.SIMPLE))
        return criteria.any { it.type == CriteriaType.SIMPLE && CriterionConverter.toAssertion(it) == expected }
    }
}
