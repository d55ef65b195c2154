package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.evaluation.ValueTransformer
import io.ralraro.arazzo.internal.execution.DataContext
import io.ralraro.async.core.api.MessageValueDTO
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.Resolver

/** The message a send step sends: its header parameters and request payload, expressions resolved; a generated payload without one. */
object MessageBuilder {
    private val transformer = ValueTransformer()

    fun build(operation: OperationDTO, step: AsyncStep, data: DataContext, resolver: Resolver): MessageValueDTO {
        val headers = step.parameters.filter { it.location == ParameterLocation.HEADER }
            .associate { it.name to transformer.transform(it.value.toValue(), data::lookupValue).toStringLiteral() }
        val payload = step.requestBody?.let { transformer.transform(it.resolvePayload(), data::lookupValue) }
            ?: operation.payloadPattern.generate(resolver)
        return MessageValueDTO(headers, payload)
    }
}
