/*
 * Rewarded interstitial that reuses the rewarded class for verification options, show and the
 * reward listener, and differs only in its REWARDED_INTERSTITIAL format. The constructor is
 * private, so instances come only from load, which hands a factory to the generic loader.
 */
package com.telvoro.sdk

import android.content.Context
import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.AdResponse
import com.telvoro.sdk.core.MediationLine
import com.telvoro.sdk.mediation.MediatedFullscreenAd

/**
 * Rewarded interstitial — a full-screen ad that can also grant a reward.
 * Subclass of the rewarded flow: inherits server-side verification and the
 * reward listener, but uses its own placement format.
 */
class TelvoRoRewardedInterstitialAd private constructor(
    key: String, ad: AdResponse?, m: MediatedFullscreenAd?, l: MediationLine?
) : TelvoRoRewardedAd(key, AdFormat.REWARDED_INTERSTITIAL, ad, m, l) {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun load(
            context: Context,
            placementKey: String,
            callback: AdLoadCallback<TelvoRoRewardedInterstitialAd>,
            mediationEnabled: Boolean = true
        ) {
            // The same format is given here and in the constructor, so the request and the built
            // ad agree.
            TelvoRoFullscreenAd.load(context, placementKey, AdFormat.REWARDED_INTERSTITIAL, callback, mediationEnabled) { a, m, l ->
                TelvoRoRewardedInterstitialAd(placementKey, a, m, l)
            }
        }
    }
}
