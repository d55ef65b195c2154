/*
 * The negation of another assertion; negating it again gives the original back.
 */
package io.ralraro.arazzo.internal.assertion.model

import io.ralraro.arazzo.internal.assertion.Assertion

data class NegatedAssertion(val inner: Assertion) : Assertion {
    override fun evaluate(state: Map<String, Any?>, context: CriterionContext): Map<String, Any?> =
        inner.evaluate(state, context.flip())

    override fun negate(): Assertion = inner
}
