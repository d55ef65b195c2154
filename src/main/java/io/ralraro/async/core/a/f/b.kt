/*
 * Abstract base holding a name, a resolver and a b_2 specification. Subclasses supply the declared
 * operations, including a(operation, expectedCorrelationId, timeout), which returns a g. bt
 * returns name unless overridden.
 */
package io.ralraro.async.core.a.f

import io.ralraro.async.core.a.d.g
import io.ralraro.async.core.a.f.a.c
import io.ralraro.async.core.a.g.b_2
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Resolver
import io.ralraro.core.value.Value

abstract class b {
    abstract val name: String
    abstract val resolver: Resolver
    abstract val specification: b_2

    abstract fun br(): Boolean
    abstract fun be(): c
    abstract fun bs(): RalraroConfig
    abstract fun a(operationExchange: c): a_2
    abstract fun a(operation: io.ralraro.async.core.a.f.a.b, expectedCorrelationId: Value?, timeout: Long?): g

    open fun bt(): String = name
}
