/*
 * Declares an empty marker class with no members or behavior.
 */
package io.ralraro.arazzo.internal.steps

class RequestRegistryMarker
