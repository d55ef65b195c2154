package io.ralraro.async.core.constants

/**
 * Reads a setting from the environment, then from the system properties; empty when neither has it.
 */
fun read(name: String): String = System.getenv(name) ?: System.getProperty(name) ?: ""
