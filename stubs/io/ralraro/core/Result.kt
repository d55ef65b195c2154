// Stand-in for the maker's io.ralraro.core library (match results); written from its callers here.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException

sealed class Result {
    abstract fun isSuccess(): Boolean
    abstract fun breadCrumb(breadCrumb: String): Result
    abstract fun reportString(): String

    fun throwOnFailure(): Result {
        if (this is Failure) throw ContractException(reportString())
        return this
    }

    fun toFailure(): Failure = this as? Failure ?: Failure("")

    class Success : Result() {
        override fun isSuccess(): Boolean = true
        override fun breadCrumb(breadCrumb: String): Result = this
        override fun reportString(): String = ""
        override fun toString(): String = "Success"
        override fun equals(other: Any?): Boolean = other is Success
        override fun hashCode(): Int = 1
    }

    data class Failure(
        val message: String = "",
        val cause: Failure? = null,
        val breadCrumb: String = "",
        val causes: List<Failure> = emptyList(),
        val isPartial: Boolean = false,
    ) : Result() {
        override fun isSuccess(): Boolean = false

        /** Prefixes this failure's path with the given segment (outer segments come last in calls). */
        override fun breadCrumb(breadCrumb: String): Failure =
            if (this.breadCrumb.isBlank()) copy(breadCrumb = breadCrumb)
            else Failure(cause = this, breadCrumb = breadCrumb, isPartial = isPartial)

        private fun lines(prefix: String): List<String> {
            val path = listOf(prefix, breadCrumb).filter { it.isNotBlank() }.joinToString(".")
            val own = if (message.isNotBlank()) listOf(if (path.isBlank()) message else ">> $path\n\n   $message") else emptyList()
            val nested = listOfNotNull(cause) + causes
            return own + nested.flatMap { it.lines(path) }
        }

        override fun reportString(): String = lines("").joinToString("\n\n").ifEmpty { message }
        override fun toString(): String = reportString()
    }

    companion object {
        fun fromResults(results: List<Result>): Result {
            val failures = results.filterIsInstance<Failure>()
            return when {
                failures.isEmpty() -> Success()
                failures.size == 1 -> failures.single()
                else -> Failure(causes = failures, isPartial = failures.all { it.isPartial })
            }
        }

        fun fromFailures(failures: List<Failure>): Result = fromResults(failures)
    }
}

data class Results(val results: List<Result> = emptyList()) {
    fun success(): Boolean = results.all { it.isSuccess() }
    fun withoutSuccess(): Results = Results(results.filterIsInstance<Result.Failure>())
    fun toResultIfAny(): Result = Result.fromResults(results)
    fun toResultIfAnyWithCauses(): Result = Result.fromResults(results)
    fun report(): String = withoutSuccess().results.joinToString("\n\n") { it.reportString() }
    fun plus(other: Results): Results = Results(results + other.results)
}
