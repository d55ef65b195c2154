/*
 * Pairs a pattern key and pattern with a callback mapping a chosen value to a mutation.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.core.pattern.Pattern

internal data class ParamRequest(
    val patternKey: String,
    val pattern: Pattern,
    val callback: (Any) -> Result<Mutation>
)
