/*
 * Holds a single string constant, STEP_TYPE, whose value is "STEP".
 */
package io.ralraro.arazzo.internal.action

const val STEP_TYPE = "STEP"
