/*
 * Pairs the remaining path segments with the value to write; the iterator is consumed as the
 * updater descends, and empty() gives no segments and NullValue.
 */
package io.ralraro.arazzo.internal.evaluation

import io.ralraro.arazzo.internal.convert.PathIterator
import io.ralraro.arazzo.internal.convert.PathSegment
import io.ralraro.arazzo.internal.convert.asPathIterator
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value

data class UpdateContext(val path: PathIterator<PathSegment>, val value: Value) {
    companion object {
        fun empty(): UpdateContext = UpdateContext(emptyList<PathSegment>().iterator().asPathIterator(), NullValue)
    }
}
