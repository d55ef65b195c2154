/*
 * Describes changes to apply to a workflow step, each tagged with the id of the step it targets.
 * Factory methods wrap construction in Result so callers can chain them; only AddParameter.fromMap
 * and AddOutput.create can return a failure. MultiMutations groups several mutations under one
 * step id, and CustomMutation carries an arbitrary step transformation that is checked against a
 * runtime class before it runs.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.arazzo.internal.action.ParameterLocation
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.arazzo.internal.request.PatternEntry
import io.ralraro.core.pattern.Pattern
import kotlin.reflect.KClass

sealed interface Mutation {
    val stepId: String

    data class SetPayload(override val stepId: String, val contentType: String?, val payload: Any) : Mutation {
        companion object {
            fun create(stepId: String, contentType: String?, payload: Any): Result<SetPayload> {
                return Result.success(SetPayload(stepId, contentType, payload))
            }
        }
    }

    data class AddParameter(override val stepId: String, val parameterLocation: ParameterLocation, val name: String, val source: Any): Mutation {
        companion object {
            fun create(stepId: String, parameterLocation: ParameterLocation, name: String, source: Any): Result<AddParameter> {
                return Result.success(AddParameter(stepId, parameterLocation, name, source))
            }

            // Names found in the set whose size matches the map go to the query, the rest to headers
            fun fromMap(stepId: String, sets: List<Set<String>>, source: Any): Result<MultiMutations> {
                if (source !is Map<*, *> || source.isEmpty()) {
                    return Result.failure(IllegalArgumentException("Expected a map source for auth parameter $source"))
                }

                // A map with 2 entries and sets [{a}, {a, b}] picks {a, b}. When no set has that
                // size the first set is used, and an empty list of sets makes first() throw
                // instead of returning a failure.
                val set = sets.firstOrNull { it.size == source.size } ?: sets.first()
                // Keys and values are turned into strings, so a null value becomes the text
                // "null".
                val pairs = source.entries.map { (key, value) -> key.toString() to value.toString() }
                val mutations = pairs.map { (key, value) -> AddParameter(stepId, if(set.contains(key)) ParameterLocation.QUERY else ParameterLocation.HEADER, key, value) }
                return Result.success(MultiMutations(stepId, mutations))
            }
        }
    }

    data class AddOutput(override val stepId: String, val prefix: String, val pattern: Pattern, val entry: PatternEntry): Mutation {
        companion object {
            fun create(stepId: String, prefix: String, pattern: Pattern, entry: Any): Result<AddOutput> {
                if (entry !is PatternEntry) return Result.failure(IllegalArgumentException("Expected a PatternEntry for output"))
                return Result.success(AddOutput(stepId, prefix, pattern, entry))
            }
        }
    }

    data class MultiMutations(override val stepId: String, val mutations: List<Mutation>): Mutation

    data class CustomMutation<T: Step>(override val stepId: String, val stepClass: KClass<T>, val applyOnStep: (T) -> T): Mutation {
        fun <S: Step> apply(step: S): S {
            // The type parameter is erased at runtime, so the stored class is the only check. A
            // mismatch throws rather than returning a Result.
            if (stepClass.isInstance(step).not())
                throw IllegalArgumentException("Expected a ${stepClass.simpleName} but got a ${step::class.simpleName}")
            @Suppress("UNCHECKED_CAST")
            return applyOnStep(step as T) as S
        }

        companion object {
            /**
             * The reified type records the step class at the call site, which apply later uses to
             * check each step.
             */
            inline fun <reified T: Step> create(stepId: String, noinline applyOnStep: (T) -> T): Result<CustomMutation<T>> {
                return Result.success(CustomMutation(stepId, T::class, applyOnStep))
            }
        }
    }
}
