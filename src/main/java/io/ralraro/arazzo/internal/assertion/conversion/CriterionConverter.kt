/*
 * Turns a criterion into an Assertion. Simple conditions are split on && and || outside quotes,
 * and each part becomes a Comparison; a bare reference means "is present" and a leading ! means
 * "is missing". Regex, jsonpath and xpath criteria need their context value to be present.
 */
package io.ralraro.arazzo.internal.assertion.conversion

import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.action.CriteriaType
import io.ralraro.arazzo.internal.assertion.Assertion
import io.ralraro.arazzo.internal.assertion.model.Comparison
import io.ralraro.arazzo.internal.assertion.model.Comparison.Operand
import io.ralraro.arazzo.internal.assertion.model.CompositeAssertion
import io.ralraro.arazzo.internal.assertion.path.PropertyPath

/**
 * Turns Arazzo criteria into Assertion trees made of Comparison and CompositeAssertion nodes.
 */
object CriterionConverter {
    /**
     * Regex and other non-simple criteria become a MATCHES comparison on the criterion's context
     * path, with the condition as the literal.
     */
    fun toAssertion(criterion: Criteria): Assertion = when (criterion.type) {
        CriteriaType.SIMPLE -> parseCondition(criterion.condition)
        else -> Comparison(PropertyPath(criterion.context.orEmpty()), Comparison.Operator.MATCHES, Operand.Literal(criterion.condition))
    }

    /**
     * No criteria give null, one is returned as is, and several are joined with AND.
     */
    fun toAssertion(criteria: List<Criteria>): Assertion? = criteria.map(::toAssertion).let {
        when (it.size) {
            0 -> null
            1 -> it.first()
            else -> CompositeAssertion(it, CompositeAssertion.Operator.AND)
        }
    }

    /**
     * Splitting on || before && makes && bind tighter: "a && b || c" becomes OR[AND[a, b], c].
     * Each part is parsed again, so nested parentheses are handled recursively.
     */
    private fun parseCondition(condition: String): Assertion {
        // Outer parentheses are removed first, so "(a || b)" splits on ||.
        val text = unwrap(condition.trim())
        splitTopLevel(text, "||").takeIf { it.size > 1 }?.let { parts ->
            return CompositeAssertion(parts.map(::parseCondition), CompositeAssertion.Operator.OR)
        }
        splitTopLevel(text, "&&").takeIf { it.size > 1 }?.let { parts ->
            return CompositeAssertion(parts.map(::parseCondition), CompositeAssertion.Operator.AND)
        }
        return parseComparison(text)
    }

    private fun parseComparison(text: String): Assertion {
        // Operators are tried in enum order (==, !=, >=, <=, >, <, ~=), and the first one found
        // outside quotes wins. Since >= comes before >, "$a >= 1" is read as GE.
        val operator = Comparison.Operator.entries.firstNotNullOfOrNull { op -> indexOutsideQuotes(text, op.symbol).takeIf { it >= 0 }?.let { op to it } }
        if (operator == null) {
            // With no operator, "!$a" means EQ null (missing) and "$a" means NE null (present).
            return if (text.startsWith("!")) Comparison(PropertyPath(text.removePrefix("!").trim()), Comparison.Operator.EQ, Operand.Literal(null))
            else Comparison(PropertyPath(text), Comparison.Operator.NE, Operand.Literal(null))
        }
        val (op, index) = operator
        val left = text.substring(0, index).trim()
        val right = text.substring(index + op.symbol.length).trim()
        // "200 == $statusCode" is read as "$statusCode == 200".
        return if (!isReference(left) && isReference(right)) {
            // For example, "5 < $count" becomes "$count > 5".
            Comparison(PropertyPath(right), mirror(op), Operand.Literal(Comparison.literal(left)))
        } else {
            // A right side starting with $ becomes a Reference, read from the state at evaluation.
            // Any other text is parsed by Comparison.literal.
            Comparison(PropertyPath(left), op, if (isReference(right)) Operand.Reference(PropertyPath(right)) else Operand.Literal(Comparison.literal(right)))
        }
    }

    /**
     * Swaps only the direction. == and != read the same from both sides.
     */
    private fun mirror(op: Comparison.Operator): Comparison.Operator = when (op) {
        Comparison.Operator.GT -> Comparison.Operator.LT
        Comparison.Operator.LT -> Comparison.Operator.GT
        Comparison.Operator.GE -> Comparison.Operator.LE
        Comparison.Operator.LE -> Comparison.Operator.GE
        else -> op
    }

    private fun isReference(text: String): Boolean = text.startsWith("$")

    private fun unwrap(text: String): String {
        var current = text
        // Strips a pair only when the first '(' closes at the last character. "(a) && (b)" is
        // kept, because its first ')' is at index 2.
        while (current.startsWith("(") && current.endsWith(")") && closingParen(current) == current.lastIndex) {
            current = current.substring(1, current.length - 1).trim()
        }
        return current
    }

    /**
     * Brackets inside quotes are skipped. Returns the index where depth goes back to zero, or -1.
     */
    private fun closingParen(text: String): Int {
        var depth = 0
        var quote: Char? = null
        text.forEachIndexed { i, c ->
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' -> quote = c
                c == '(' -> depth++
                c == ')' -> if (--depth == 0) return i
            }
        }
        return -1
    }

    /**
     * Splits only at depth zero and outside quotes: "a && (b && c)" gives ["a", "(b && c)"]. Text
     * with no separator gives a single part.
     */
    private fun splitTopLevel(text: String, separator: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var quote: Char? = null
        var start = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' -> quote = c
                c == '(' -> depth++
                c == ')' -> depth--
                depth == 0 && text.startsWith(separator, i) -> {
                    parts += text.substring(start, i).trim()
                    // Jumps over the separator. continue skips the i++ below.
                    i += separator.length
                    start = i
                    continue
                }
            }
            i++
        }
        parts += text.substring(start).trim()
        return parts
    }

    /**
     * Tracks quotes but not parentheses, so an operator inside brackets is found too.
     */
    private fun indexOutsideQuotes(text: String, symbol: String): Int {
        var quote: Char? = null
        text.forEachIndexed { i, c ->
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' -> quote = c
                text.startsWith(symbol, i) -> return i
            }
        }
        return -1
    }
}
