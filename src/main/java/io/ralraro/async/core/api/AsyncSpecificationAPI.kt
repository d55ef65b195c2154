/*
 * Bundles a loaded specification with the resolver used alongside it.
 */
package io.ralraro.async.core.api

import io.ralraro.async.core.a.g.b_2
import io.ralraro.core.Resolver

data class AsyncSpecificationAPI(val resolver: Resolver, val specification: b_2)
