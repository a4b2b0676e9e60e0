/*
 * Picks the hint by first match. Opt-out or under-age therefore overrides consent of true, and
 * child-directed suppresses even explicit consent.
 */
package com.telvoro.sdk.core

/**
 * Resolves the per-request personalisation hint (`pz`). Opt-out and
 * under-age-of-consent send `pz=0`; child-directed content sends no hint;
 * otherwise an explicit publisher assertion is sent verbatim, and the default
 * is NO hint.
 */
object Personalisation {
    fun params(config: RequestConfig): Map<String, String> =
        when {
            config.personalisationOptedOut -> mapOf("pz" to "0")
            config.tagForUnderAgeOfConsent -> mapOf("pz" to "0")
            config.childDirected -> emptyMap()
            // A null consent falls through to no hint.
            config.personalisationConsent == true -> mapOf("pz" to "1")
            config.personalisationConsent == false -> mapOf("pz" to "0")
            else -> emptyMap()
        }
}
