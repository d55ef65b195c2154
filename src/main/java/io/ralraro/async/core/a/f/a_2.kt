/*
 * Holds the outcome of running an exchange: optional content, Result, the exchange and its
 * duration. bj words a success or failure report from the exchange name and the Result's report
 * string.
 */
package io.ralraro.async.core.a.f

import io.ralraro.async.core.a.d.g
import io.ralraro.async.core.a.f.a.c
import io.ralraro.core.Result

class a_2(
    val value: g? = null,
    val result: Result,
    val operationExchange: c,
    val duration: Long
) {
    class Report(private val text: String) {
        fun bi(): String = text
    }

    fun bk(): Result = result

    fun bj(): Report = Report(
        if (result.isSuccess()) "Operation '${operationExchange.bO()}' succeeded"
        else "Operation '${operationExchange.bO()}' failed: ${result.reportString()}"
    )
}
