package io.ralraro.arazzo.internal.evaluation

// ALL lists every node of a value tree, PRIMITIVE only its scalars.
enum class PathMode { ALL, PRIMITIVE }
