/*
 * A Pattern that labels another one and forwards to it.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.core.pattern.Pattern

interface PatternWrapper : Pattern {
    val delegate: Pattern
}
