/*
 * Evaluates an output expression, such as "$response.body#/id" or "$message.header.traceId",
 * against a step's data context value. A missing value throws, so callers can default it.
 */
package io.ralraro.arazzo.internal.expression.evaluation

import io.ralraro.arazzo.internal.evaluation.values.ValueLookup
import io.ralraro.core.value.Value

class ExpressionEvaluator(private val lookup: ValueLookup = ValueLookup()) {
    fun evaluate(context: Value, expression: String): Value = lookup.lookup(context, expression)
}
