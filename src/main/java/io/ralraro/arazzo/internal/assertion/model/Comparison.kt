/*
 * One comparison between a path and a literal or another path. Equality gives the expected value
 * (or Presence.NULL for null); every other operator only needs the value to be present.
 */
package io.ralraro.arazzo.internal.assertion.model

import io.ralraro.arazzo.internal.assertion.Assertion
import io.ralraro.arazzo.internal.assertion.path.PropertyPath

/**
 * Evaluates to one constraint on its own path. Only equality gives a concrete value, and every
 * other case only asks for the value to be present.
 */
data class Comparison(val path: PropertyPath, val operator: Operator, val expected: Operand) : Assertion {
    enum class Operator(val symbol: String) {
        EQ("=="), NE("!="), GE(">="), LE("<="), GT(">"), LT("<"), MATCHES("~=");

        /**
         * Returns the complement, so NOT (a > b) becomes a <= b. MATCHES has no complement and
         * maps to itself.
         */
        fun negate(): Operator = when (this) {
            EQ -> NE
            NE -> EQ
            GE -> LT
            LE -> GT
            GT -> LE
            LT -> GE
            MATCHES -> MATCHES
        }
    }

    sealed interface Operand {
        data class Literal(val value: Any?) : Operand
        data class Reference(val path: PropertyPath) : Operand
    }

    override fun evaluate(state: Map<String, Any?>, context: CriterionContext): Map<String, Any?> {
        // Negation flips the operator before the constraint is chosen. A negated "$a == 5" becomes
        // NE, so it gives NOT_NULL and not 5.
        val operator = if (context.negated) operator.negate() else operator
        val expected = when (val operand = expected) {
            is Operand.Literal -> operand.value
            // An unresolved reference cannot give a value, only the need for one.
            is Operand.Reference -> lookup(state, operand.path) ?: return mapOf(path.path to Presence.NOT_NULL)
        }
        // "$a == 5" gives {a: 5}, "$a == null" gives {a: NULL}, and "$a > 5" or "$a != null" give
        // {a: NOT_NULL}.
        val constraint: Any? = when {
            operator == Operator.EQ -> expected ?: Presence.NULL
            else -> Presence.NOT_NULL
        }
        return mapOf(path.path to constraint)
    }

    /**
     * Walks the dotted path through nested maps. A missing key or a non-map value on the way gives
     * null.
     */
    private fun lookup(state: Map<String, Any?>, path: PropertyPath): Any? =
        path.path.split(".").fold(state as Any?) { current, key -> (current as? Map<*, *>)?.get(key) }

    companion object {
        /**
         * "null" gives null, "true" gives true, and "'x'" gives x. "42" gives Int 42, "3000000000"
         * gives a Long, and "1.5" gives a Double. Any other text is kept as it is.
         */
        fun literal(text: String): Any? {
            val trimmed = text.trim()
            return when {
                trimmed == "null" -> null
                trimmed == "true" || trimmed == "false" -> trimmed.toBoolean()
                // The closing quote must match the opening one. Text like 'x" is kept with its
                // quotes.
                trimmed.length >= 2 && (trimmed.first() == '\'' || trimmed.first() == '"') && trimmed.last() == trimmed.first() ->
                    trimmed.substring(1, trimmed.length - 1)
                else -> trimmed.toLongOrNull()?.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
                    ?: trimmed.toDoubleOrNull() ?: trimmed
            }
        }
    }
}
