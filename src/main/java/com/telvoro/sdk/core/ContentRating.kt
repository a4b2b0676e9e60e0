/*
 * Ad content ceilings from the most to the least restrictive. stricter picks the more restrictive
 * of two optional ceilings, so a missing one never loosens the other.
 */
package com.telvoro.sdk.core

/** Maximum ad content rating, strictest first. */
enum class ContentRating {
    G, PG, T, MA;

    companion object {
        /** The more restrictive of [a] and [b]; null only when both are null. */
        fun stricter(a: ContentRating?, b: ContentRating?): ContentRating? =
            listOfNotNull(a, b).minByOrNull { it.ordinal }
    }
}
