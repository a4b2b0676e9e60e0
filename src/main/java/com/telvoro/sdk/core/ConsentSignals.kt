package com.telvoro.sdk.core

/**
 * The consent state one ad request carries: the user's answer to the SDK's form and the IAB
 * strings a CMP stored on the device.
 */
data class ConsentSignals(
    val status: ConsentStatus,
    val gdprApplies: Boolean?,
    val tcString: String?,
    val usPrivacy: String?,
) {
    /** Request params; each one is left out when its source is unknown. */
    fun toParams(): Map<String, String> = buildMap {
        when (status) {
            ConsentStatus.GRANTED -> put("consent", "1")
            ConsentStatus.DENIED -> put("consent", "0")
            ConsentStatus.UNKNOWN -> {}
        }
        gdprApplies?.let { put("gdpr", if (it) "1" else "0") }
        tcString?.let { put("gdpr_consent", it) }
        usPrivacy?.let { put("us_privacy", it) }
    }
}
