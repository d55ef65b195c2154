// Stand-in for the maker's io.ralraro.conversions library (OpenAPI security schemes); written from its callers here.
package io.ralraro.conversions

sealed interface OpenAPISecurityScheme

object NoSecurityScheme : OpenAPISecurityScheme
object BearerSecurityScheme : OpenAPISecurityScheme
object BasicAuthSecurityScheme : OpenAPISecurityScheme
data class APIKeyInHeaderSecurityScheme(val name: String) : OpenAPISecurityScheme
data class APIKeyInQueryParamSecurityScheme(val name: String) : OpenAPISecurityScheme
data class CompositeSecurityScheme(val schemes: List<OpenAPISecurityScheme>) : OpenAPISecurityScheme
