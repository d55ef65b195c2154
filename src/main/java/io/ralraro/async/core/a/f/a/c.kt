/*
 * Pairs a send operation with an optional reply and is named after the send operation's id by
 * default. bP lists the distinct topics of both.
 */
package io.ralraro.async.core.a.f.a

data class c(
    private val send: b,
    private val reply: b?,
    private val operationName: String = send.operationId
) {
    fun name(): String = operationName
    fun bO(): String = operationName
    fun sendOperation(): b = send
    fun bL(): b = send
    fun bS(): b = send
    fun replyOperation(): b? = reply
    fun bM(): b? = reply
    fun bT(): b? = reply
    fun bP(): List<String> = listOfNotNull(send.topic, reply?.topic).distinct()
    fun a(send: b, reply: b?): c = copy(send = send, reply = reply)
}
