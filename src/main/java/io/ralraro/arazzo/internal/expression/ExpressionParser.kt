/*
 * Splits a criterion condition such as "$statusCode == 200 && $response.body#/id != null" into
 * references and literals. References keep their dotted, bracketed or pointer path; quoted
 * strings, numbers and operators become literals.
 */
package io.ralraro.arazzo.internal.expression

import io.ralraro.arazzo.internal.assertion.path.PropertyPath
import io.ralraro.arazzo.internal.expression.token.Literal
import io.ralraro.arazzo.internal.expression.token.Token

class ExpressionParser(private val source: String) {
    /**
     * Walks the text once. Each branch picks the end index of the next part, and that part is then
     * stored as a Token or a Literal. The argument defaults to the constructor's source.
     */
    fun parse(expression: String = source): ParsedExpression {
        val parts = mutableListOf<Any>()
        var index = 0
        while (index < expression.length) {
            val char = expression[index]
            val end = when {
                // Whitespace produces no part.
                char.isWhitespace() -> { index++; continue }
                // A quoted string runs up to and including the matching quote. With no closing
                // quote it takes the rest of the text: "'abc" gives the end index 4, the full
                // length.
                char == '\'' || char == '"' -> (expression.indexOf(char, index + 1).takeIf { it >= 0 } ?: expression.lastIndex) + 1
                // Digits and dots form one literal, so "200.5" is a single part.
                char.isDigit() -> scan(expression, index) { it.isDigit() || it == '.' }
                // The scan starts after the first character so a leading $ is kept. Because '#',
                // '/', '-' and '~' are reference characters, "$response.body#/id" stays whole.
                char == '$' || char.isLetter() || char == '_' -> scan(expression, index + 1) { it.isLetterOrDigit() || it in referenceChars }
                else -> scan(expression, index) { it in operatorChars }.coerceAtLeast(index + 1)
            }
            val text = expression.substring(index, end)
            // Only references lose the $, so "$statusCode" becomes Token("statusCode").
            parts += if (char == '$' || char.isLetter() || char == '_') Token(text.removePrefix("$")) else Literal(text)
            index = end
        }
        return ParsedExpression(parts)
    }

    private fun scan(text: String, from: Int, accept: (Char) -> Boolean): Int {
        var end = from
        while (end < text.length && accept(text[end])) end++
        return end
    }

    // Holds the parts in order; matches tells whether any reference names the given path.
    class ParsedExpression(val parts: List<Any>) : List<Any> by parts {
        fun references(): List<PropertyPath> = parts.filterIsInstance<Token>().map { PropertyPath(it.value) }

        fun matches(path: PropertyPath): Boolean = references().any { it == path }
    }

    companion object {
        private val referenceChars = setOf('_', '.', '[', ']', '#', '/', '-', '~')
        private val operatorChars = setOf('=', '!', '<', '>', '&', '|', '~', '+', '*', '%', '(', ')', ',', '-', '/')

        fun parse(expression: String): ParsedExpression = ExpressionParser(expression).parse()
    }
}
