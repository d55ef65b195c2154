/*
 * Where an operation's correlation id sits: message headers or payload.
 */
package io.ralraro.async.core.api

enum class CorrelationLocation {
    HEADER,
    PAYLOAD
}
