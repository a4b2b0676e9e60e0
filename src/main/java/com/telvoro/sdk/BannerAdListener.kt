package com.telvoro.sdk

/** Banner ad listener; all methods have empty defaults. */
interface BannerAdListener {
    /** Fired when a banner has been loaded. */
    fun onAdLoaded() {}

    /** Fired when the request failed. */
    fun onAdFailedToLoad(error: TelvoRoError) {}

    /** Fired when the banner impression is counted. */
    fun onAdImpression() {}

    /** Fired when the banner was clicked. */
    fun onAdClicked() {}
}
