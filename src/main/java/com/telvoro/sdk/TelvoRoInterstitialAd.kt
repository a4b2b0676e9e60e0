/*
 * An interstitial is a full-screen ad fixed to the INTERSTITIAL format that shows with no reward
 * listener, user id or custom data. Its constructor is private, so instances only come from
 * `load`, which passes the shared loader a factory that wraps the winning TelvoRo or mediated
 * fill.
 */
package com.telvoro.sdk

import android.app.Activity
import android.content.Context

import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.AdResponse
import com.telvoro.sdk.core.MediationLine
import com.telvoro.sdk.mediation.MediatedFullscreenAd

/**
 * A ready-to-show interstitial. Obtain via [load], then call [show] once (load again for another).
 *
 * Set [fullScreenContentCallback], and [onPaidEventListener] before showing.
 */
class TelvoRoInterstitialAd private constructor(
    placementKey: String,
    ad: AdResponse?,
    m: MediatedFullscreenAd?,
    l: MediationLine?,
) : TelvoRoFullscreenAd(placementKey, AdFormat.INTERSTITIAL, ad, m, l) {

    /** Show the interstitial. One-shot per instance — a second call reports a show failure. */
    fun show(activity: Activity) = showInternal(activity, rewardListener = null, userId = null, customData = null)

    companion object {
        /**
         * Load an interstitial. Set [mediationEnabled] to false to load without mediation.
         * [callback] gets a [TelvoRoError] on failure, otherwise the ad ready to [show].
         */
        @JvmStatic
        @JvmOverloads
        fun load(
            context: Context,
            placementKey: String,
            callback: AdLoadCallback<TelvoRoInterstitialAd>,
            mediationEnabled: Boolean = true,
        ) = TelvoRoFullscreenAd.load(context, placementKey, AdFormat.INTERSTITIAL, callback, mediationEnabled) { a, m, l ->
            TelvoRoInterstitialAd(placementKey, a, m, l)
        }
    }
}
