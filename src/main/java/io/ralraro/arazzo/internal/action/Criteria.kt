/*
 * Evaluates one criterion against a map of runtime state and reports the outcome as a Result
 * rather than a boolean. evaluate picks a path by type. Simple and regex conditions become MVEL
 * expressions, evaluated against variables bound from the state. JsonPath conditions first read a
 * context value out of the state, then apply the condition to that value. Evaluation errors come
 * back as Failure results, while a blank context or the xpath type throws ContractException.
 */
package io.ralraro.arazzo.internal.action

import com.fasterxml.jackson.annotation.JsonProperty
import com.jayway.jsonpath.JsonPath
import io.ralraro.arazzo.internal.convert.Node
import io.ralraro.arazzo.internal.expression.ExpressionParser
import io.ralraro.arazzo.internal.expression.token.Token
import io.ralraro.core.Result
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import org.mvel2.MVEL

data class Criteria(
    @field:JsonProperty("condition")
    val condition: String,

    @field:JsonProperty("context")
    val context: String? = null,

    @field:JsonProperty("type")
    val type: CriteriaType
) {
    fun evaluate(state: Map<String, Any?>): Result {
        return when (type) {
            CriteriaType.SIMPLE -> {
                // Every "$" is stripped, so a condition like "$statusCode == 200" reaches MVEL as
                // "statusCode == 200".
                val expression = condition.replace("$", "")
                evaluateExpression(expression, state)
            }
            CriteriaType.REGEX -> evaluateRegex(state)
            CriteriaType.JSON_PATH -> evaluateJsonPath(state)
            CriteriaType.XPATH -> throw ContractException("Criteria type not yet supported: ${type.value}", type.value)
        }
    }

    private fun evaluateJsonPath(state: Map<String, Any?>): Result {
        if (context.isNullOrBlank()) {
            throw ContractException("Context cannot be empty for JsonPath criteria", condition)
        }

        // The "$." prefix makes the normalized context a path from the root of the state map; a
        // normalized context of "response.body" becomes "$.response.body".
        val contextPath = PlaceholderUtils.normalize(context).let { "$.$it" }

        return runCatching {
            JsonPath.read<Any?>(state, contextPath)
        }.fold(
            onSuccess = { extracted ->
                runCatching {
                    // The condition runs against the extracted context value, not against the
                    // whole state.
                    JsonPath.read<Any?>(extracted, condition)
                }.fold(
                    onSuccess = { result ->
                        when (result) {
                            is List<*> -> {
                                // A list result, such as a filter returns, passes only when it has
                                // at least one element; null fails, and any other value counts as
                                // met.
                                if (result.isNotEmpty()) Result.Success() else Result.Failure("Criteria not met: $condition")
                            }
                            null -> Result.Failure("Criteria not met: $condition")
                            else -> Result.Success()
                        }
                    },
                    onFailure = { e ->
                        Result.Failure("Criteria evaluation error: $condition. Error: ${e.message}")
                    }
                )
            },
            onFailure = { e ->
                consoleDebug(exceptionCauseMessage(e))
                Result.Failure("Evaluation failed for context: $context, condition: $condition. Error: ${e.message}")
            }
        )
    }

    private fun evaluateRegex(state: Map<String, Any?>): Result {
        if (context.isNullOrBlank()) {
            throw ContractException("Context cannot be empty for Regex criteria", condition)
        }

        val contextVar = PlaceholderUtils.normalize(context)
        // MVEL's ~= operator matches the left operand against a regex, so the condition is quoted
        // as a string literal, its backslashes and apostrophes escaped, and the context value is
        // bound as a variable.
        val expr = "$contextVar ~= '${condition.replace("\\", "\\\\").replace("'", "\\'")}'"

        return evaluateExpression(expr, state)
    }

    private fun evaluateExpression(expr: String, state: Map<String, Any?>): Result {
        val vars = bindVariables(state, expr)

        return runCatching {
            // Any exception during MVEL evaluation is logged at debug level and turned into a
            // Failure instead of propagating.
            MVEL.evalToBoolean(expr, vars)
        }.fold(
            onSuccess = { result ->
                if (result) Result.Success() else Result.Failure("Criteria not met: $expr")
            },
            onFailure = { e ->
                consoleDebug(exceptionCauseMessage(e))
                Result.Failure("Evaluation failed: $expr. Error: ${e.message}")
            }
        )
    }

    /**
     * Parses the expression into tokens and drops the literal null. Each remaining token value is
     * normalized and added to a Node built from the state, and the built map is what MVEL resolves
     * variable names against.
     */
    private fun bindVariables(state: Map<String, Any?>, expr: String): Map<String, Any?> {
        val tokens = ExpressionParser(expr)
            .parse(expr)
            .filterIsInstance<Token>()
            .filter { it.value != "null" }
            .map { PlaceholderUtils.normalize(it.value) }

        return Node.of(state).apply {
            tokens.forEach { add(it, null, false) }
        }.build()
    }
}
