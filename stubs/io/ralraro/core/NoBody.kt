// Stand-in for the maker's io.ralraro.core library (no-body value and pattern); written from its callers here.
package io.ralraro.core

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value

object NoBodyValue : Value {
    override fun toStringLiteral(): String = ""
    override fun toNativeValue(): Any? = null
    override fun toString(): String = ""
}

object NoBodyPattern : Pattern {
    override val pattern: Any get() = NoBodyValue
    override val typeName: String get() = "(no body)"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData is NoBodyValue || sampleData.toStringLiteral().isEmpty()) Result.Success()
        else Result.Failure("Expected no body, got ${sampleData.toStringLiteral()}")
    override fun generate(resolver: Resolver): Value = NoBodyValue
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isEmpty()) NoBodyValue else throw ContractException("Expected no body, got $value")
}
