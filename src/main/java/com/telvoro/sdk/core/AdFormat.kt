/*
 * Lists the ad formats, each paired with the wire string that fromWire matches and that logs
 * print. The category flags overlap. REWARDED_INTERSTITIAL is fullscreen, rewarded and paced,
 * while REWARDED is fullscreen and rewarded but not paced. NATIVE and VIDEO_MUTED are in none of
 * the categories.
 */
package com.telvoro.sdk.core

public enum class AdFormat(public val wire: String) {
    BANNER_320x50("banner_320x50"),
    BANNER_300x250("banner_300x250"),
    BANNER_728x90("banner_728x90"),
    BANNER_300x600("banner_300x600"),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    REWARDED_INTERSTITIAL("rewarded_interstitial"),
    NATIVE("native"),
    APP_OPEN("app_open"),
    VIDEO_MUTED("video_muted");

    public val isBanner: Boolean
        get() = this == BANNER_320x50 || this == BANNER_300x250 || this == BANNER_728x90 || this == BANNER_300x600

    public val isFullscreen: Boolean
        get() = this == INTERSTITIAL || this == REWARDED || this == REWARDED_INTERSTITIAL || this == APP_OPEN

    public val isRewarded: Boolean
        get() = this == REWARDED || this == REWARDED_INTERSTITIAL

    /** Whether loads of this format are subject to pacing. */
    public val isPaced: Boolean
        get() = this == INTERSTITIAL || this == REWARDED_INTERSTITIAL || this == APP_OPEN

    public companion object {
        /**
         * Exact, case-sensitive match; null or unknown strings give null.
         */
        public fun fromWire(s: String?): AdFormat? = entries.firstOrNull { it.wire == s }
    }
}
