// Stand-in for the maker's io.ralraro.core library (negative-test settings); written from its callers here.
package io.ralraro.core.pattern.config

data class NegativePatternConfiguration(val withDataTypeNegatives: Boolean = true)
