/*
 * The parts of a parsed condition: a Token names a value in the state (such as statusCode or
 * response.body.id), a Literal is anything else (numbers, quoted strings, operators).
 */
package io.ralraro.arazzo.internal.expression.token

data class Token(val value: String)

data class Literal(val value: String)
