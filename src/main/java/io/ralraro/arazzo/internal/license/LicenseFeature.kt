/*
 * The licensed features of the Arazzo engine, and the check made before each use of one.
 */
package io.ralraro.arazzo.internal.license

import io.ralraro.license.core.LicenseResolver

enum class LicenseFeature(val featureName: String) {
    TEST("arazzo-test"),
    EXTRAPOLATE("arazzo-extrapolate");

    override fun toString(): String = featureName
}

// Asks the licence resolver for the feature; a refusal throws LicenseRateLimitExceededException.
fun LicenseResolver.check(feature: LicenseFeature) = check(feature.featureName as Any)
