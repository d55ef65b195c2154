package io.ralraro.arazzo.internal.action

import io.ralraro.core.Result

object PlaceholderUtils {
    /** "$steps.a.outputs.id" or "{$steps.a.outputs.id}". */
    fun isPlaceholder(text: String): Boolean = text.startsWith("$") || (text.startsWith("{$") && text.endsWith("}"))

    fun unwrapPlaceholder(text: String): String = if (text.startsWith("{$") && text.endsWith("}")) text.substring(1, text.length - 1) else text

    /**
     * A dotted path without $ or braces; a JSON pointer becomes dotted segments and array
     * indexes: "$response.body#/items/0/id" -> "response.body.items[0].id".
     */
    fun normalize(expression: String): String {
        val text = unwrapPlaceholder(expression.trim()).removePrefix("$")
        val base = text.substringBefore("#")
        if (!text.contains("#")) return base
        val segments = text.substringAfter("#").removePrefix("/").split("/").filter { it.isNotEmpty() }
            .map { it.replace("~1", "/").replace("~0", "~") }
        return segments.fold(base) { path, segment -> if (segment.all(Char::isDigit)) "$path[$segment]" else "$path.$segment" }
    }

    /** Evaluates each criterion against the state and maps it with its result. */
    fun <T> evaluateAll(criteria: List<Criteria>, step: Step, state: Map<String, Any?>, transform: (Criteria, Result) -> T): List<T> =
        criteria.map { criterion -> transform(criterion, criterion.evaluate(state).breadCrumb(step.stepId)) }
}

/** A step's failure carries the step id as its breadcrumb. */
fun failureResult(result: Result, step: Step): Result = result.breadCrumb(step.stepId)
