/*
 * The three run modes: none, mock and test.
 */
package io.ralraro.async.core

enum class ExecutionMode {
    NONE,
    MOCK,
    TEST
}
