/*
 * A condition turned into constraints: evaluate gives, for each path the condition touches, the
 * value it must have or a Presence, for the condition to hold. Values named by references on the
 * other side of a comparison are read from the given state.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.arazzo.internal.assertion.model.CriterionContext
import io.ralraro.arazzo.internal.assertion.model.NegatedAssertion

interface Assertion {
    fun evaluate(state: Map<String, Any?>, context: CriterionContext): Map<String, Any?>

    fun negate(): Assertion = NegatedAssertion(this)
}
