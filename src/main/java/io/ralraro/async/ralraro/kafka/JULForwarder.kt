/*
 * Reroutes java.util.logging into the tool's own logger. All existing handlers are removed, and
 * the root logger gets a single handler that formats each record and routes it by level.
 */
package io.ralraro.async.ralraro.kafka

import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.logging.SimpleFormatter

/**
 * Sends java.util.logging output through the tool's own log: warnings and errors to the console,
 * everything else as debug lines.
 */
object JULForwarder {
    /**
     * reset removes earlier handlers, so calling this again still leaves exactly one handler on
     * the root logger.
     */
    fun forward() {
        LogManager.getLogManager().reset()
        val root = Logger.getLogger("")
        // Records below INFO are dropped before they reach the handler.
        root.level = Level.INFO
        root.addHandler(object : Handler() {
            private val formatter = SimpleFormatter()

            override fun publish(record: LogRecord) {
                // The line reads "<logger>: <message>", followed by the throwable's message or
                // class name in brackets. A record with no logger name shows "jul".
                val text = "${record.loggerName ?: "jul"}: ${formatter.formatMessage(record)}" +
                    (record.thrown?.let { " (${it.message ?: it.javaClass.simpleName})" } ?: "")
                // WARNING and SEVERE go to the console, while INFO goes to debug.
                if (record.level.intValue() >= Level.WARNING.intValue()) consoleLog(text) else logger.debug(text)
            }

            override fun flush() {}
            override fun close() {}
        })
    }
}
