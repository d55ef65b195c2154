// Stand-in for the maker's io.ralraro.core library (process, settings and collection helpers); written from its callers here.
package io.ralraro.core.utilities

import io.ralraro.core.log.consoleLog
import kotlin.system.exitProcess

/** Settings read from system properties first, then the environment. */
object Flags {
    fun getStringValue(name: String): String? = System.getProperty(name) ?: System.getenv(name)
    fun getBooleanValue(name: String, default: Boolean = false): Boolean = getStringValue(name)?.toBooleanStrictOrNull() ?: default
}

object SystemExit {
    fun exitWith(code: Int): Nothing = exitProcess(code)
}

/** Prints the cause of an uncaught exception and ends the program with status 1. */
class UncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        consoleLog(exceptionCauseMessage(e))
        SystemExit.exitWith(1)
    }
}

/** The messages of an exception and its causes, one per line. */
fun exceptionCauseMessage(e: Throwable): String =
    generateSequence(e) { it.cause?.takeIf { cause -> cause !== it } }
        .map { it.message ?: it.javaClass.simpleName }.distinct().joinToString("\n")

/** For each key present in both maps: the key, the first map's value and the second's. Optional keys ("key?") match plain keys. */
fun <A, B> mapZip(first: Map<String, A>, second: Map<String, B>): List<Triple<String, A, B>> =
    first.mapNotNull { (key, a) -> val name = key.removeSuffix("?"); second[name]?.let { Triple(name, a, it) } }
