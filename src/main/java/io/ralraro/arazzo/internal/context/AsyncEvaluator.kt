/*
 * The evaluator for message steps. They add no partial HTTP examples, so the context and the
 * examples pass through unchanged.
 */
package io.ralraro.arazzo.internal.context

import io.ralraro.arazzo.internal.action.AsyncStep
import io.ralraro.arazzo.internal.action.ExecutionContext

internal class AsyncEvaluator(
    override val context: ExecutionContext, override val step: AsyncStep
) : StepEvaluator<AsyncStep> {
    override fun evaluateParameters(
        context: ExtendedContext,
        examples: List<PartialExample<*>>,
    ): Pair<ExtendedContext, List<PartialExample<*>>> = Pair(context, examples)
}
