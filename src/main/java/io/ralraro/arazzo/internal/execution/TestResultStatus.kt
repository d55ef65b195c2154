/*
 * The outcome of one step or workflow in a test run.
 */
package io.ralraro.arazzo.internal.execution

enum class TestResultStatus { SUCCESS, FAILED, ERROR, SKIPPED }
