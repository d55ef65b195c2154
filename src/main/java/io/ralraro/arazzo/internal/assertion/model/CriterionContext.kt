/*
 * Carries whether the assertion being evaluated sits under an odd number of negations.
 */
package io.ralraro.arazzo.internal.assertion.model

data class CriterionContext(val negated: Boolean = false) {
    fun flip(): CriterionContext = copy(negated = !negated)
}
