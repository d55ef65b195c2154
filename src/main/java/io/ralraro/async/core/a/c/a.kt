/*
 * Interface a: returns a list of b, a File and an ExecutionMode.
 */
package io.ralraro.async.core.a.c

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.a.f.b
import java.io.File

interface a {
    fun q(): List<b>
    fun p(): File
    fun r(): ExecutionMode
}
