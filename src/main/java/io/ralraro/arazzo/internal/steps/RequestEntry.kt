/*
 * Holds a request with its mutation callbacks and last identifier.
 */
package io.ralraro.arazzo.internal.steps

import io.ralraro.arazzo.internal.request.Request

internal data class RequestEntry(val request: Request, val callBacks: List<(Any) -> Result<Mutation>>, val lastIdentifier: String)
