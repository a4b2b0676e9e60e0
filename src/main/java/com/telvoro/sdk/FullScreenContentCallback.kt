package com.telvoro.sdk

/** Fullscreen ad lifecycle callback; every method optional. */
interface FullScreenContentCallback {
    /** Fired when the ad is on screen. */
    fun onAdShowed() {}

    /** Fired once the impression is recorded. */
    fun onAdImpression() {}

    /** Fired when the ad was clicked. */
    fun onAdClicked() {}

    /** Fired when the ad closed. */
    fun onAdDismissed() {}

    /** Fired when showing failed. */
    fun onAdFailedToShow(error: TelvoRoError) {}
}
