/*
 * A constraint on whether a value is there at all rather than on what it is.
 */
package io.ralraro.arazzo.internal.assertion.model

enum class Presence { NULL, NOT_NULL }
