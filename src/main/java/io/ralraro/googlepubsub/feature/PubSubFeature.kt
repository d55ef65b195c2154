/*
 * Builds a feature from a spec file. b_2.c reads the file for the execution mode, and the
 * resulting exchange supplies a resolver and a specification. Each item the specification yields
 * for that resolver becomes one PubSubScenario, and all of them share the resolver and
 * specification. The q, p and r overrides return the values the factory stored.
 */
package io.ralraro.googlepubsub.feature

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.a.c.a
import io.ralraro.async.core.a.f.b
import io.ralraro.async.core.a.g.b_2
import io.ralraro.core.RalraroConfig
import io.ralraro.googlepubsub.scenario.PubSubScenario
import java.io.File

class PubSubFeature(
    private val scenarios: List<b>,
    private val specFile: File,
    private val executionMode: ExecutionMode
) : a {
    companion object {
        fun from(
            specFile: File,
            executionMode: ExecutionMode,
            isLoggingEnabled: Boolean,
            ralraroConfig: RalraroConfig
        ): PubSubFeature = b_2
            .c(specFile, executionMode)
            .bY()
            .let { exchange ->
                val resolver = exchange.cg()
                val specification = exchange.ch()
                // Each PubSubScenario reads PUB_SUB_PROJECT_ID and creates subscriptions while it
                // is constructed. Building this list therefore throws a ContractException when the
                // ID is empty, and it gives every scenario its own client.
                val scenarios: List<b> = specification
                    .b(resolver)
                    .map {
                        PubSubScenario(
                            name = it.bO(),
                            isLoggingEnabled = isLoggingEnabled,
                            operationExchange = it,
                            resolver = resolver,
                            ralraroConfig = ralraroConfig,
                            specification = specification
                        )
                    }
                PubSubFeature(
                    scenarios = scenarios,
                    specFile = specFile,
                    executionMode = executionMode
                )
            }
    }

    override fun q(): List<b> = scenarios
    override fun p(): File = specFile
    override fun r(): ExecutionMode = executionMode
}
