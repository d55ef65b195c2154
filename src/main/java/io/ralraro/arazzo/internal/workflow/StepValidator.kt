/*
 * Lists the static checks each kind of step implements, each returning its own Result, plus
 * storeOutputs, which passes the context on to later steps. ArazzoMismatchMessages words pattern
 * mismatches from the step's side: what the step sets against what the operation declares.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.action.Step
import io.ralraro.core.Result
import io.ralraro.core.pattern.MismatchMessages

/** The static checks run for every step, and the outputs it leaves for later steps. */
interface StepValidator {
    val stepSource: Step
    fun checkParameters(ctx: ValidationContext): Result
    fun checkReceivedMessage(ctx: ValidationContext): Result
    fun checkRequestBody(ctx: ValidationContext): Result
    fun checkSuccessCriteria(ctx: ValidationContext): Result
    fun checkOnSuccess(ctx: ValidationContext): Result
    fun checkOnFailure(ctx: ValidationContext): Result
    fun checkOutputs(ctx: ValidationContext): Result
    /**
     * Returns a new context rather than a Result; callers must pass it on for later steps to see
     * these outputs.
     */
    fun storeOutputs(ctx: ValidationContext): ValidationContext
}

object ArazzoMismatchMessages : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String): String = "Expected $expected in the Arazzo step, but got $actual"
    override fun unexpectedKey(keyLabel: String, keyName: String): String = "The step sets $keyLabel $keyName which the operation does not declare"
    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String = "The operation requires $keyLabel $keyName which the step does not set"
}
