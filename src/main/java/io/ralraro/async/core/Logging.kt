/*
 * Prefixes a message with a bracketed tag, then logs it to the console.
 */
package io.ralraro.async.core

import io.ralraro.core.log.consoleLog

fun String.withTag(tag: String): String = "[$tag] $this"

fun consoleLogWithTag(message: String, tag: String) = consoleLog(message.withTag(tag))
