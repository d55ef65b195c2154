package io.ralraro.arazzo.internal.utils

/** Maps every element, even after one mapping throws; the first error is rethrown once all have run. */
fun <T, R> Iterable<T>.mapAll(transform: (T) -> R): List<R> {
    val results = map { item -> runCatching { transform(item) } }
    val errors = results.mapNotNull { it.exceptionOrNull() }
    errors.firstOrNull()?.let { first -> errors.drop(1).forEach(first::addSuppressed); throw first }
    return results.map { it.getOrThrow() }
}
