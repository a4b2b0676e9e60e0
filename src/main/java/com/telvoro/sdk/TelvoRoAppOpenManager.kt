/*
 * Keeps at most one app-open ad cached and shows it when the app comes to the foreground. start
 * preloads and registers the foreground listener; showIfAvailable takes the cached ad. Dismissal
 * or a failed show starts the next preload. The loading and showing flags keep loads from
 * overlapping and shows from stacking.
 */
package com.telvoro.sdk

import android.content.Context

class TelvoRoAppOpenManager(
    private val context: Context, private val placementKey: String
) {
    private var ad: TelvoRoAppOpenAd? = null
    private var loading = false
    private var showing = false

    /** Preloads an ad and registers for foreground events. */
    fun start() {
        preload()
        TelvoRo.addForegroundListener { showIfAvailable() }
    }

    private fun preload() {
        // Returns early while a load is in flight or a cached ad is still unexpired, so an expired
        // ad is the only cached one that gets replaced.
        if (loading || ad != null && !ad!!.isExpired) return
        loading = true
        TelvoRoAppOpenAd.load(
            context, placementKey,
            object : AdLoadCallback<TelvoRoAppOpenAd> {
                override fun onAdLoaded(ad: TelvoRoAppOpenAd) {
                    loading = false
                    // An expired cached ad is replaced here, so it is discarded first.
                    this@TelvoRoAppOpenManager.ad?.discard(); this@TelvoRoAppOpenManager.ad = ad
                }

                override fun onAdFailedToLoad(error: TelvoRoError) {
                    loading = false
                }
            }
        )
    }

    fun showIfAvailable() {
        val a = ad ?: return preload()
        if (showing || a.isExpired) return preload()
        val activity = TelvoRo.currentActivity ?: return
        if (activity is TelvoRoFullscreenActivity) return
        showing = true
        // The cache is cleared before showing, so the same ad can't be shown twice; the next one
        // loads only after dismissal or a failed show.
        ad = null
        a.fullScreenContentCallback = object : FullScreenContentCallback {
            override fun onAdDismissed() {
                showing = false; preload()
            }

            override fun onAdFailedToShow(error: TelvoRoError) {
                showing = false; preload()
            }
        }
        a.show(activity)
    }
}
