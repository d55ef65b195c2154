// Stand-in for the maker's io.ralraro.license.core library (licence check); written from its callers here.
// No licence is ever held here, so every check refuses.
package io.ralraro.license.core

class LicenseRateLimitExceededException(message: String) : RuntimeException(message)

object LicenseResolver {
    fun check(feature: Any) {
        throw LicenseRateLimitExceededException("License limit exceeded for $feature: no licence is available")
    }
}
