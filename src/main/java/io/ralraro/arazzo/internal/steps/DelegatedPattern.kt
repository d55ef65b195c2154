/*
 * A Pattern that exposes the inner pattern it wraps.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.core.pattern.Pattern

interface DelegatedPattern : Pattern {
    fun getDelegatePattern(): Pattern
}
