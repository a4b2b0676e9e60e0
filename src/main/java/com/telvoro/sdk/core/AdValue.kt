/*
 * Builds the revenue value of an impression from server metadata, returning null unless the
 * impression is paid and its amount and currency are valid.
 */
package com.telvoro.sdk.core

/**
 * Revenue value of a paid creative impression.
 */
data class AdValue(
    /** Revenue in micros of the currency. */
    val valueMicros: Long,
    /** ISO4217, uppercased, [A-Z]{3}. */
    val currencyCode: String,
    /** How precise the value is. */
    val precision: Precision,
) {
    /** Precision level with its numeric code. */
    enum class Precision(val code: Int) {
        UNKNOWN(0), ESTIMATED(1), PUBLISHER_PROVIDED(2), PRECISE(3)
    }

    companion object {
        private val CURRENCY = Regex("^[A-Z]{3}$")
        /**
         * These are matched exactly and case-sensitively, so "Test" is not excluded.
         */
        private val NOT_PAID_SOURCES = setOf("test", "demo", "own", "house", "free")

        /**
         * Construct from the server `paid` metadata. Returns null unless ALL hold:
         * paid metadata present, source is paid-tier, test=false, valueMicros
         * parses to a long > 0, currencyCode ∈ [A-Z]{3}.
         */
        fun fromServer(paid: Map<String, Any?>?, test: Boolean, source: String): AdValue? {
            if (paid == null || test || source in NOT_PAID_SOURCES) return null
            // The string form is tried first, then a numeric one; "1500" gives 1500, and when
            // neither yields a long the result is null.
            val micros = paid.str("valueMicros")?.toLongOrNull() ?: paid.long("valueMicros") ?: return null
            val currency = paid.str("currency")?.uppercase() ?: return null
            // Uppercasing runs first, so "usd" passes as "USD", but "US" or zero micros return
            // null.
            if (micros <= 0 || !currency.matches(CURRENCY)) return null
            // An absent or unrecognized precision becomes UNKNOWN instead of rejecting the value.
            val precision = when (paid.str("precision")) {
                "estimated" -> Precision.ESTIMATED
                "publisher_provided" -> Precision.PUBLISHER_PROVIDED
                "precise" -> Precision.PRECISE
                else -> Precision.UNKNOWN
            }
            return AdValue(micros, currency, precision)
        }
    }
}
