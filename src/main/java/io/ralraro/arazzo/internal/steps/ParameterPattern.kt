/*
 * Pairs a parameter name with a Pattern that handles all matching, and maps each supported OpenAPI
 * security scheme to the parameter name and string pattern its credential uses.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern

/**
 * Every Pattern member is forwarded to delegate through Kotlin class delegation, so name only
 * labels the pattern.
 */
internal data class ParameterPattern(val name: String, override val delegate: Pattern) : PatternWrapper, Pattern by delegate {
    companion object {
        fun fromSecurityScheme(scheme: OpenAPISecurityScheme): ParameterPattern {
            return when (scheme) {
                is BearerSecurityScheme -> {
                    // Matches, for example, "Bearer abc.def-1": the word Bearer, one whitespace
                    // character, then letters, digits, hyphens, underscores or dots.
                    val pattern = StringPattern(regex = "^Bearer\\s[a-zA-Z0-9\\-_\\.]+$")
                    return ParameterPattern(name = "Authorization", pattern)
                }

                is BasicAuthSecurityScheme -> {
                    // Base64 credentials may also hold plus and slash and end in "=" padding.
                    val pattern = StringPattern(regex = "^Basic\\s[a-zA-Z0-9\\-_\\.+/]+={0,2}$")
                    // Bearer and Basic both use the Authorization name and differ only in their
                    // prefix.
                    return ParameterPattern(name = "Authorization", pattern)
                }

                is APIKeyInHeaderSecurityScheme -> {
                    val pattern = StringPattern()
                    // API keys get an unconstrained StringPattern named after the scheme's own
                    // name.
                    return ParameterPattern(name = scheme.name, pattern)
                }

                is APIKeyInQueryParamSecurityScheme -> {
                    val pattern = StringPattern()
                    return ParameterPattern(name = scheme.name, pattern)
                }

                else -> {
                    // Any other scheme type fails here instead of falling back to a default.
                    throw IllegalArgumentException("Unsupported security scheme: $scheme")
                }
            }
        }
    }
}
