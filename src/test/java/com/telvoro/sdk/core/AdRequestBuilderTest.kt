// AdRequestBuilder.params: device, consent and config flags, test/debug flags and the pz hint.
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test

class AdRequestBuilderTest {
    /**
     * memoryGb 2.94 is expected to be sent as dmem 2.9, with one decimal place.
     */
    private val device = DeviceInfo("com.app", tier = "mid", memoryGb = 2.94, deviceHash = "abc123")
    private val noConsent = ConsentSignals(ConsentStatus.UNKNOWN, null, null, null)

    private fun params(config: RequestConfig, consent: ConsentSignals = noConsent) = AdRequestBuilder.params(
        "pk", AdFormat.INTERSTITIAL, device, UserKey("uk1", UserKey.Source.INSTALL_ID), config, consent,
    )

    @Test
    fun paramsCarryDeviceConsentAndConfigFlags() {
        // With the default config and unknown consent, the exact map shows that no consent, child,
        // rating, test or pz key is sent at all.
        assertEquals(
            mapOf(
                "key" to "pk", "fmt" to "interstitial", "bundle" to "com.app", "os" to "android",
                "tier" to "mid", "dmem" to "2.9", "uk" to "uk1", "sv" to AdRequestBuilder.SDK_VERSION,
            ),
            params(RequestConfig()),
        )
        val p = params(
            RequestConfig(childDirected = true, tagForUnderAgeOfConsent = true, maxAdContentRating = ContentRating.PG),
            ConsentSignals(ConsentStatus.GRANTED, true, "tc", null),
        )
        assertEquals("1", p["coppa"])
        assertEquals("1", p["tfua"])
        assertEquals("PG", p["max_rating"])
        // Granted consent is sent as consent=1, the gdpr boolean as 1, and the consent string
        // unchanged.
        assertEquals(listOf("1", "1", "tc"), listOf(p["consent"], p["gdpr"], p["gdpr_consent"]))
    }

    @Test
    fun testAndDebugFlagsFollowConfigAndListedDeviceHash() {
        assertEquals("1", params(RequestConfig(forceTestMode = true))["test"])
        // forceTestMode sets test but never debug, even with the inspector on; debug needs the
        // inspector and this device's hash in the list.
        assertNull(params(RequestConfig(forceTestMode = true, inspectorEnabled = true))["debug"])
        // A list that lacks this device's hash, abc123, leaves test unset.
        assertNull(params(RequestConfig(testDeviceIds = setOf("OTHER"), inspectorEnabled = true))["test"])
        val listed = RequestConfig.Builder().setTestDeviceIds(listOf("abc123")).build()
        assertEquals("1", params(listed)["test"])
        assertNull(params(listed)["debug"])
        assertEquals("1", params(listed.copy(inspectorEnabled = true))["debug"])
    }

    @Test
    fun personalisationHintFollowsPrecedence() {
        fun pz(c: RequestConfig) = params(c)["pz"]
        // Precedence: opting out gives 0 even with consent. Under-age gives 0 even when
        // child-directed, while child-directed alone leaves pz out. Otherwise the consent value
        // decides, and with none set pz is absent.
        assertEquals("0", pz(RequestConfig(personalisationOptedOut = true, personalisationConsent = true)))
        assertEquals("0", pz(RequestConfig(tagForUnderAgeOfConsent = true, childDirected = true, personalisationConsent = true)))
        assertNull(pz(RequestConfig(childDirected = true, personalisationConsent = true)))
        assertEquals("1", pz(RequestConfig(personalisationConsent = true)))
        assertEquals("0", pz(RequestConfig(personalisationConsent = false)))
        assertNull(pz(RequestConfig()))
    }
}
