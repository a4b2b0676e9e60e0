/*
 * Keeps the user's consent answer in the SDK's store and joins it with the IAB keys a CMP wrote
 * (read through [iab]) into the signals each ad request carries. The companion decides from a
 * country and a time zone whether the user is in a region that needs consent.
 */
package com.telvoro.sdk.core

/** Consent state of this install. */
class ConsentManager(
    private val store: KeyValueStore,
    private val iab: KeyValueStore? = null,
) {
    /** The stored answer; UNKNOWN until the user answers. */
    var status: ConsentStatus
        get() = store.getString(KEY)?.let { s -> ConsentStatus.entries.firstOrNull { it.name == s } }
            ?: ConsentStatus.UNKNOWN
        set(v) = store.putString(KEY, v.name)

    /** The form is needed only in a consent region and only while no answer is stored. */
    fun shouldShowForm(regionRequiresConsent: Boolean): Boolean =
        regionRequiresConsent && status == ConsentStatus.UNKNOWN

    /** The current answer and the IAB strings, read fresh on each call. */
    fun signals(): ConsentSignals = ConsentSignals(
        status = status,
        gdprApplies = when (iab?.getString("IABTCF_gdprApplies")) { "1" -> true; "0" -> false; else -> null },
        tcString = iab?.getString("IABTCF_TCString")?.takeIf { it.isNotBlank() },
        usPrivacy = iab?.getString("IABUSPrivacy_String")?.takeIf { it.isNotBlank() },
    )

    companion object {
        private const val KEY = "hz_consent_status"

        /** EEA members, the UK and Switzerland. */
        private val CONSENT_COUNTRIES = setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE",
            "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "GB", "CH",
        )

        /**
         * True when the two-letter [country] is in a consent region, or when the time zone is a
         * European one (`Europe/…`); either signal is enough.
         */
        fun regionRequiresConsent(country: String?, timeZoneId: String?): Boolean =
            country?.uppercase() in CONSENT_COUNTRIES || timeZoneId?.startsWith("Europe/") == true
    }
}
