// ConsentManager: consent regions, the form rule, the stored answer and the request signals.
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test

class ConsentTest {
    @Test
    fun regionNeedsConsentByCountryOrEuropeanTimeZone() {
        assertTrue(ConsentManager.regionRequiresConsent("de", "Asia/Dhaka"))
        assertFalse(ConsentManager.regionRequiresConsent("BD", "Asia/Dhaka"))
        assertTrue(ConsentManager.regionRequiresConsent(null, "Europe/Berlin"))
    }

    @Test
    fun formShowsOnlyWhileUnknownInConsentRegionAndAnswerIsPersisted() {
        val store = InMemoryStore()
        val manager = ConsentManager(store)
        assertEquals(ConsentStatus.UNKNOWN, manager.status)
        assertTrue(manager.shouldShowForm(true))
        assertFalse(manager.shouldShowForm(false))
        manager.status = ConsentStatus.DENIED
        assertFalse(manager.shouldShowForm(true))
        assertEquals(ConsentStatus.DENIED, ConsentManager(store).status)
    }

    @Test
    fun signalsJoinStoredAnswerWithIabKeys() {
        assertEquals(emptyMap<String, String>(), ConsentManager(InMemoryStore()).signals().toParams())
        val iab = InMemoryStore()
        val manager = ConsentManager(InMemoryStore(), iab)
        manager.status = ConsentStatus.GRANTED
        iab.putString("IABTCF_gdprApplies", "1")
        iab.putString("IABTCF_TCString", "CPtc")
        iab.putString("IABUSPrivacy_String", "1YNN")
        assertEquals(
            mapOf("consent" to "1", "gdpr" to "1", "gdpr_consent" to "CPtc", "us_privacy" to "1YNN"),
            manager.signals().toParams(),
        )
        manager.status = ConsentStatus.DENIED
        iab.putString("IABTCF_gdprApplies", "0")
        iab.putString("IABTCF_TCString", " ")
        iab.putString("IABUSPrivacy_String", null)
        assertEquals(mapOf("consent" to "0", "gdpr" to "0"), manager.signals().toParams())
        iab.putString("IABTCF_gdprApplies", "yes")
        assertEquals(mapOf("consent" to "0"), manager.signals().toParams())
    }
}
