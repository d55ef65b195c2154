package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.criteria.CriteriaSchema
import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaEvaluator

object CriteriaUtils {
    /** The response shape the criteria demand; null when there are none. */
    fun toSchema(criteria: List<Criteria>): CriteriaSchema? = CriteriaSchema.from(criteria)
}

object CriteriaFactory {
    fun create(criteria: List<Criteria>): CriteriaEvaluator = CriteriaEvaluator(criteria)
}

/** A criteria path such as message.body.id as the runtime expression $message.body.id. */
fun String.wrap(): String = if (startsWith("$")) this else "$$this"
