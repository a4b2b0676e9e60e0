/*
 * Any format other than APP_OPEN, including formats not listed, gets the 60-minute value. APP_OPEN
 * is 240 × 60 × 1000 = 14,400,000 ms.
 */
package com.telvoro.sdk.core

/**
 * Client-side TTLs for preloaded ads: App Open 240 min, every other format
 * 60 min.
 */
object PreloadTtl {
    const val INTERSTITIAL_MS: Long = 60 * 60 * 1000L
    const val REWARDED_MS: Long = 60 * 60 * 1000L
    const val APP_OPEN_MS: Long = 240 * 60 * 1000L

    fun forFormat(format: AdFormat): Long =
        when (format) {
            AdFormat.APP_OPEN -> APP_OPEN_MS
            AdFormat.INTERSTITIAL -> INTERSTITIAL_MS
            AdFormat.REWARDED -> REWARDED_MS
            else -> INTERSTITIAL_MS
        }
}
