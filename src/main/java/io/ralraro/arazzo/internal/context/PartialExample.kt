/*
 * Defines the shared shape of an example that is built one piece at a time for a step. It exposes
 * the request and response bodies, lets callers change bodies and parameters at a given location,
 * fill in defaults through withDefaults, and turn the result into a Value.
 */
package io.ralraro.arazzo.internal.context

import io.ralraro.arazzo.internal.action.ParameterLocation
import io.ralraro.arazzo.internal.action.Step
import io.ralraro.core.value.Value

internal sealed interface PartialExample<out T : Step> {
    val step: T
    val contextName: String

    val requestBody: Value
    val responseBody: Value

    fun withRequestBody(value: Value): PartialExample<T>
    fun withRequestParameter(name: String, value: Value, location: ParameterLocation): PartialExample<T>
    fun withResponseBody(value: Value): PartialExample<T>
    fun withResponseParameter(name: String, value: Value, location: ParameterLocation): PartialExample<T>
    fun withDefaults(): PartialExample<T>
    fun toValue(): Value
}
