/*
 * Gives a message content a name, as examples' requests are named.
 */
package io.ralraro.async.core.internal.message

open class Message(val name: String, val content: MessageContent)
