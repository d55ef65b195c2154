/*
 * A cache of visit results keyed by the visited value and the cursor's context.
 */
package io.ralraro.arazzo.internal.evaluation

interface Store<R, C> {
    fun getOrPut(value: Any, context: C, compute: () -> R): R
}

class HashStore<R, C> : Store<R, C> {
    private val entries = HashMap<Pair<Any, C>, R>()

    @Synchronized
    override fun getOrPut(value: Any, context: C, compute: () -> R): R = entries.getOrPut(value to context, compute)
}
