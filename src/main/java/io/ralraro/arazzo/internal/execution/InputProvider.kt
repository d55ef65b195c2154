package io.ralraro.arazzo.internal.execution

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.internal.parser.models.plainToValue
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.core.value.JSONObjectValue
import java.io.File

/**
 * The workflow inputs of a run, read from a JSON file shaped {workflowId: {DEFAULT: {...inputs}}}
 * (as extrapolation writes it) or {workflowId: {...inputs}}. A missing file gives no inputs.
 */
class InputProvider(val file: File) {
    private val inputs: JSONObjectValue by lazy {
        if (!file.exists()) return@lazy JSONObjectValue()
        runCatching { plainToValue(ObjectMapper().readValue(file, Map::class.java)) as JSONObjectValue }
            .getOrElse { throw ContractException("Could not read inputs file ${file.path}: ${it.message}", file.path) }
    }

    fun inputsFor(workflowId: String): JSONObjectValue? {
        val workflowInputs = inputs.jsonObject[workflowId] as? JSONObjectValue ?: return null
        return workflowInputs.jsonObject["DEFAULT"] as? JSONObjectValue ?: workflowInputs
    }

    companion object {
        /** The given inputs file where it is a file, else the ARAZZO_INPUT_FILE flag, else <spec name>_input.json beside the spec. */
        fun forSpec(spec: File, file: File? = null): InputProvider = InputProvider(
            file?.takeIf { it.isFile }
                ?: Flags.getStringValue("ARAZZO_INPUT_FILE")?.let(::File)
                ?: spec.resolveSibling("${spec.nameWithoutExtension}_input.json")
        )
    }
}
