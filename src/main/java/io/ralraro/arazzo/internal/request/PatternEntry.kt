/*
 * Pairs a keyed pattern and its optionality with a callback that yields a Result of Mutation.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.steps.Mutation
import io.ralraro.core.pattern.Pattern

data class PatternEntry(val key: String, val pattern: Pattern, val isOptional: Boolean, val callback: (PatternEntry) -> Result<Mutation>)
