/*
 * Chooses the user key. It hashes the advertising id only when every privacy check passes.
 * Otherwise it derives the key from the install id, and the result records which source was used.
 */
package com.telvoro.sdk.core

/**
 * User key resolution.
 *
 * - SHA-256 hashed GAID once available (consent-gated, LAT-respecting).
 * - Otherwise `i_` plus the first 32 hex chars of the hashed install id, also when child-directed.
 */
internal object UserKeyPolicy {

    private const val ZERO_ID = "00000000-0000-0000-0000-000000000000"

    fun userKey(
        gaid: AdvertisingIdInfo?,
        installId: String,
        childDirected: Boolean,
        consent: ConsentStatus,
    ): UserKey {
        // Trimming and lowercasing first makes the same id hash identically regardless of case or
        // whitespace.
        val id = gaid?.id?.trim()?.lowercase()
        // Any consent status other than DENIED allows the advertising id.
        val usable = !childDirected &&
            consent != ConsentStatus.DENIED &&
            gaid != null &&
            !gaid.limitAdTracking &&
            !id.isNullOrEmpty() &&
            id != ZERO_ID
        return if (usable) {
            UserKey(Hashing.sha256Hex(id!!), UserKey.Source.HASHED_GAID)
        } else {
            // keep it short but stable
            UserKey("i_" + Hashing.sha256Hex(installId).take(32), UserKey.Source.INSTALL_ID)
        }
    }
}
