/*
 * One step being extrapolated: applySend registers what the step makes available to later steps,
 * applyReceive what it needs, and applyAll / build fold the resulting mutations back into the step.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.arazzo.internal.action.Criteria
import io.ralraro.arazzo.internal.action.CriteriaType
import io.ralraro.arazzo.internal.action.ParameterLocation
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality

internal interface ExtrapolatedStep {
    val stepId: String

    fun applySend(registry: RequestRegistry): RequestRegistry
    fun applyReceive(registry: RequestRegistry): RequestRegistry
    fun applyAll(mutations: List<Mutation>): Step

    fun build(mutations: List<Mutation>): Step = applyAll(mutations)

    /** One parameter request per named pattern; a chosen value becomes an AddParameter at location. */
    fun toParameters(patterns: Map<String, Pattern>, location: ParameterLocation): List<ParamRequest> =
        patterns.map { (key, pattern) ->
            val name = withoutOptionality(key)
            ParamRequest(name, pattern) { value -> Mutation.AddParameter.create(stepId, location, name, value) }
        }

    companion object {
        fun hasCriterion(criteria: List<Criteria>, condition: String): Boolean =
            CriteriaMatcher.matches(criteria, condition)

        fun appendCriterion(criteria: List<Criteria>, condition: String): List<Criteria> =
            if (hasCriterion(criteria, condition)) criteria else criteria + Criteria(condition, type = CriteriaType.SIMPLE)
    }
}
