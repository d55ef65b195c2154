// Stand-in for the maker's io.ralraro.core library (console logging); written from its callers here.
package io.ralraro.core.log

interface LogPrinter {
    fun print(message: String)
}

object ConsolePrinter : LogPrinter {
    override fun print(message: String) = println(message)
}

class CompositePrinter(private val printers: List<LogPrinter>) : LogPrinter {
    override fun print(message: String) = printers.forEach { it.print(message) }
}

/** Prints log lines always and debug lines only when verbose. */
abstract class LogStrategy(private val printer: LogPrinter, private val verbose: Boolean) {
    fun log(message: String) = printer.print(message)
    fun boundary() = printer.print("")
    fun debug(message: String) { if (verbose) printer.print(message) }
    fun debug(e: Throwable) = debug(e.stackTraceToString())
    fun debug(e: Throwable, message: String) = debug("$message\n${e.stackTraceToString()}")
}

class Verbose(printer: LogPrinter = ConsolePrinter) : LogStrategy(printer, true)
class NonVerbose(printer: LogPrinter = ConsolePrinter) : LogStrategy(printer, false)

var logger: LogStrategy = NonVerbose()

fun consoleLog(message: String) = logger.log(message)

fun consoleDebug(message: String) = logger.debug(message)

fun consoleLog(e: Throwable) = logger.log(e.message ?: e.toString())
