// Stand-in for the maker's io.ralraro.core library (contract exception); written from its callers here.
package io.ralraro.core.pattern

import io.ralraro.core.Result

class ContractException(
    val errorMessage: String = "",
    val breadCrumb: String = "",
    val exceptionCause: Throwable? = null,
    val isCycle: Boolean = false,
) : Exception(if (breadCrumb.isBlank()) errorMessage else "$breadCrumb: $errorMessage", exceptionCause) {
    constructor(failure: Result.Failure) : this(failure.reportString())

    fun failure(): Result.Failure {
        val base = Result.Failure(errorMessage.ifBlank { exceptionCause?.message ?: "" })
        return if (breadCrumb.isBlank()) base else base.breadCrumb(breadCrumb)
    }

    fun report(): String = failure().reportString()
}
