package io.ralraro.arazzo.internal.execution

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.internal.parser.models.plainToValue
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import java.io.File

/**
 * The workflow inputs of a run, read from a JSON file shaped {workflowId: {DEFAULT: {...inputs}}}
 * (as extrapolation writes it) or {workflowId: {...inputs}}. A path that is not a file (missing, or a
 * directory) gives no inputs.
 */
class InputProvider(val file: File) {
    private val inputs: JSONObjectValue by lazy {
        if (!file.isFile) return@lazy JSONObjectValue()
        runCatching { plainToValue(ObjectMapper().readValue(file, Map::class.java)) as JSONObjectValue }
            .getOrElse { throw ContractException("Could not read inputs file ${file.path}: ${it.message}", file.path) }
    }

    fun inputsFor(workflowId: String): JSONObjectValue? {
        val workflowInputs = inputs.jsonObject[workflowId] as? JSONObjectValue ?: return null
        return workflowInputs.jsonObject["DEFAULT"] as? JSONObjectValue ?: workflowInputs
    }
}
