// Stand-in for the maker's io.ralraro.test library (result assertions); written from its callers here.
package io.ralraro.test

import io.ralraro.core.Result
import org.opentest4j.AssertionFailedError

class ResultAssert private constructor(private val result: Result) {
    companion object {
        fun assertThat(result: Result): ResultAssert = ResultAssert(result)
    }

    fun isSuccess(): ResultAssert {
        if (!result.isSuccess()) throw AssertionFailedError(result.reportString())
        return this
    }
}
