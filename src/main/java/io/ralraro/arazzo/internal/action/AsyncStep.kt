/*
 * Runs one asynchronous messaging step of a workflow, either sending a message or receiving one,
 * depending on the configured action or, failing that, the reverse() of the operation's own
 * action. execute builds the operation and API from apiData, then dispatches to executeSend or
 * executeReceive. Both record timestamps around the exchange and turn any thrown error into a
 * failed outcome. On success they wrap the message as {"message":{"header","body"}} and pass the
 * message context and evaluated outputs to run. Parameters are folded into a Dictionary keyed by
 * location label and name, and each replaced failure action gets one retry fewer.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.convert.toValueMap
import io.ralraro.arazzo.internal.evaluation.ValueTransformer
import io.ralraro.arazzo.internal.evaluation.ValueUpdater
import io.ralraro.arazzo.internal.execution.DataContext
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.parser.models.JoinOption
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.StepObjectAction
import io.ralraro.async.core.api.AsyncScenarioAPI
import io.ralraro.async.core.api.MessageValueDTO
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.Dictionary
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue

/**
 * Immutable step: every change to parameters or actions goes through copy, so callers must keep
 * the returned step.
 */
data class AsyncStep(
    override val description: String? = null,
    override val stepId: String,
    override val operationId: String? = null,
    override val operationPath: String? = null,
    override val workflowId: String? = null,
    override val requestBody: RequestBodyObject? = null,
    override val parameters: List<Parameter> = emptyList(),
    override val successCriteria: List<Criteria> = emptyList(),
    override val onSuccess: List<SuccessAction> = emptyList(),
    override val onFailure: List<FailureAction> = emptyList(),
    override val outputs: Map<String, ArazzoExpression> = emptyMap(),
    override val apiData: ArazzoOperation,
    override val timeout: Long? = null,
    override val fork: Boolean? = null,
    override val joinOption: JoinOption? = null,
    val action: StepObjectAction? = null,
    val correlationId: ExpressionOrValue? = null
) : Step {
    companion object {
        /**
         * Shared by all steps; replaces expressions inside parameter values and correlation ids
         * with values looked up in the data context.
         */
        private val expressionEvaluator = ValueTransformer()
        private val valueSetter = ValueUpdater()

        private fun resolverOf(step: AsyncStep): Resolver {
            return step.apiData.specificationApi.resolver
        }

        private fun actionOf(step: AsyncStep): StepObjectAction {
            // An explicit action wins; otherwise the reverse() of the action named by the
            // operation built from apiData is used.
            return step.action ?: StepObjectAction.fromValue(step.apiData.resolve(step).action).reverse()
        }
    }

    /**
     * Lazy, so the scenario context is read only when a resolver is first needed, such as while
     * building an outgoing message.
     */
    override val resolver: Resolver by lazy { resolverOf(this) }

    /**
     * Chosen by the same rule as the dispatch in execute, but computed once per instance and
     * cached.
     */
    val resolvedAction: StepObjectAction by lazy { actionOf(this) }

    override fun withActions(
        newParameters: List<Parameter>,
        newSuccessActions: List<SuccessAction>,
        newFailureActions: List<FailureAction>
    ): Step {
        // distinctBy keeps the first entry for each name, so existing parameters and actions win
        // over new ones with the same name.
        return copy(
            parameters = (parameters + newParameters).distinctBy { it.name },
            onSuccess = (onSuccess + newSuccessActions).distinctBy { it.name },
            onFailure = (onFailure + newFailureActions).distinctBy { it.name }
        )
    }


    override fun execute(context: ExecutionContext, dataContext: DataContext): StepOutcome {
        val operation = apiData.resolve(this)
        val api = apiData.toScenarioApi(operation, apiData.source)

        // Same rule as actionOf, evaluated again on each run against the operation just built.
        return when (this.action ?: StepObjectAction.fromValue(operation.action).reverse()) {
            StepObjectAction.Send -> executeSend(context, operation, api, dataContext)
            StepObjectAction.Receive -> executeReceive(context, api, dataContext)
        }
    }

    override fun createDictionary(dataContext: DataContext): Dictionary {
        // Starts from an empty object and threads each parameter's update through. It stops with
        // IllegalStateException if an update returns anything other than an object.
        return parameters.fold<Parameter, JSONObjectValue>(JSONObjectValue()) { contractData, param ->
            val value = param.value.toValue()
            val resolvedValue = expressionEvaluator.transform(value) { expr -> dataContext.lookupValue(expr) }
            // For a parameter named id whose location label is query, the resolved value is
            // written at path query.id.
            val path = "${param.location.label}.${param.name}"
            valueSetter.updateByPath(contractData, path, resolvedValue) as? JSONObjectValue
                ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        }.let { Dictionary.from(it.jsonObject) }
    }

    fun replaceFailureAction(action: StepAction): AsyncStep {
        if(action !is FailureAction) throw ContractException("Action is not a failure action", stepId)
        if(this.onFailure.none { it.name == action.name }) throw ContractException("Failure Action not found", stepId)
        // The old entry is dropped and the replacement appended, so it moves to the end of
        // onFailure; a retryLimit of 3 becomes 2.
        return this.copy(onFailure = this.onFailure.filter { it.name != action.name } + action.copy(retryLimit = action.retryLimit - 1))
    }

    override fun withAction(action: StepAction): Step {
        return this.replaceFailureAction(action)
    }

    private fun executeSend(
        context: ExecutionContext,
        operation: OperationDTO,
        api: AsyncScenarioAPI,
        dataContext: DataContext
    ): StepOutcome {
        // A message that cannot be built fails the step before any timestamp is taken or anything
        // is sent.
        val message = runCatching { MessageBuilder.build(operation, this, dataContext, resolver) }
            .getOrElse { error ->
                consoleLog(exceptionCauseMessage(error))
                return buildOutcome(context, Result.Failure(exceptionCauseMessage(error)), dataContext)
            }

        val requestTime = System.currentTimeMillis()
        // The request time is taken before sending, so it appears in every later outcome; a thrown
        // error still keeps the built payload in the outcome. The reply is subscribed to first, so
        // a later receive step on this operation sees it.
        val result = runCatching { api.sendMessage(message, true) }
            .getOrElse { error ->
                consoleLog(exceptionCauseMessage(error))
                return buildOutcome(
                    context,
                    Result.Failure(exceptionCauseMessage(error)),
                    dataContext,
                    requestPayload = message.toStringLiteral(),
                    requestTime = requestTime
                )
            }

        val responseTime = System.currentTimeMillis()
        // A send that returns a non-successful result becomes the step result unchanged, with both
        // timestamps.
        if (!result.isSuccess()) {
            return buildOutcome(
                context,
                result,
                dataContext,
                requestPayload = message.toStringLiteral(),
                requestTime = requestTime,
                responseTime = responseTime
            )
        }

        // Only the sent message feeds the contexts here; nothing comes back, so responsePayload is
        // null.
        val (requestContext, responseContext) = splitMessagePair(message)
        return run(
            context,
            dataContext,
            requestContext,
            responseContext,
            requestPayload = message.toStringLiteral(),
            requestTime = requestTime,
            responsePayload = null,
            responseTime = responseTime
        )
    }

    private fun executeReceive(
        context: ExecutionContext,
        api: AsyncScenarioAPI,
        dataContext: DataContext
    ): StepOutcome {
        val requestTime = System.currentTimeMillis()
        // The correlation id may itself hold expressions, which are resolved against the current
        // data context. With no correlation id, null is passed to receiveMessage.
        val correlationValue = this.correlationId?.toValue()?.let { expression ->
            expressionEvaluator.transform(expression) { expr -> dataContext.lookupValue(expr) }
        }
        // When the step sets no timeout, 6_000 is passed.
        val message = runCatching { api.receiveMessage(correlationValue, this.timeout ?: 6_000) }
            .getOrElse { error ->
                consoleLog(exceptionCauseMessage(error))
                // A receive that throws still reports both timestamps, so the elapsed wait stays
                // visible in the outcome.
                val responseTime = System.currentTimeMillis()
                return buildOutcome(
                    context,
                    Result.Failure(exceptionCauseMessage(error)),
                    dataContext,
                    requestTime = requestTime,
                    responseTime = responseTime
                )
            }
        val responseTime = System.currentTimeMillis()
        val (requestContext, responseContext) = splitMessagePair(message)
        // A receive sends nothing, so requestPayload is null and the received message becomes the
        // response payload.
        return run(
            context,
            dataContext,
            requestContext,
            responseContext,
            requestPayload = null,
            responseTime = responseTime,
            responsePayload = message.toStringLiteral(),
            requestTime = requestTime
        )
    }

    private fun splitMessagePair(message: MessageValueDTO?): Pair<DataContext, DataContext> {
        // A null message yields an empty object, so outputs are evaluated against an empty context
        // instead of failing here.
        val messageJson = message?.toMessageJson() ?: JSONObjectValue(emptyMap())
        val requestContext = DataContext(messageJson)
        // Output expressions are evaluated against the message.header and message.body shape built
        // by toMessageJson.
        val responseContext = evaluateOutputs(requestContext)
        return Pair(requestContext, responseContext)
    }

    fun MessageValueDTO.toMessageJson(): JSONObjectValue {
        // Headers are converted with toValueMap, and the payload goes under body as it is.
        return JSONObjectValue(mapOf("message" to JSONObjectValue(mapOf("header" to toValueMap(headers), "body" to payload))))
    }
}
