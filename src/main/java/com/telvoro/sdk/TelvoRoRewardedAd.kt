/*
 * Rewarded full-screen ad that keeps optional server-side verification values and hands them to
 * the shared show path. load passes the REWARDED format and a factory for this class to the
 * generic full-screen loader.
 */
package com.telvoro.sdk

import android.app.Activity
import android.content.Context
import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.AdResponse
import com.telvoro.sdk.core.MediationLine
import com.telvoro.sdk.mediation.MediatedFullscreenAd

/**
 * Rewarded full-screen ad.
 */
open class TelvoRoRewardedAd(
    key: String, format: AdFormat, ad: AdResponse?, m: MediatedFullscreenAd?, l: MediationLine?
) : TelvoRoFullscreenAd(key, format, ad, m, l) {

    /**
     * Both values stay null until setServerSideVerificationOptions is called. They are read when
     * show runs, so they must be set before showing.
     */
    private var userId: String? = null
    private var customData: String? = null

    /** Optional server-side verification parameters passed along when the ad is shown. */
    fun setServerSideVerificationOptions(userId: String?, customData: String?) {
        this.userId = userId
        this.customData = customData
    }

    /**
     * Passes the stored verification values and the reward listener to the shared full-screen show
     * logic.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        showInternal(activity, listener, userId, customData)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun load(
            context: Context,
            placementKey: String,
            callback: AdLoadCallback<TelvoRoRewardedAd>,
            mediationEnabled: Boolean = true
        ) {
            // The factory builds the ad from the loaded response a, the mediated ad m and the
            // mediation line l.
            TelvoRoFullscreenAd.load(context, placementKey, AdFormat.REWARDED, callback, mediationEnabled) { a, m, l ->
                TelvoRoRewardedAd(placementKey, AdFormat.REWARDED, a, m, l)
            }
        }
    }
}
