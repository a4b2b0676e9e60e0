/*
 * Wraps an app-open ad as a fullscreen-ad subclass. load hands the fetch to the shared fullscreen
 * loader with the APP_OPEN format and a factory lambda that builds this class from the response,
 * mediated ad and mediation line. show passes only the activity on to showInternal and leaves its
 * other three arguments null.
 */
package com.telvoro.sdk

import android.app.Activity
import android.content.Context
import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.AdResponse
import com.telvoro.sdk.core.MediationLine
import com.telvoro.sdk.mediation.MediatedFullscreenAd

/**
 * Load-and-get app-open ad. See TelvoRoAppOpenManager for the
 * lifecycle-driven version.
 */
class TelvoRoAppOpenAd private constructor(
    key: String, response: AdResponse?, mediatedAd: MediatedFullscreenAd?,
    line: MediationLine?
) : TelvoRoFullscreenAd(key, AdFormat.APP_OPEN, response, mediatedAd, line) {

    /** Shows the ad full-screen over [activity]. */
    fun show(activity: Activity) = showInternal(activity, null, null, null)

    /**
     * The constructor is private, so load is the only way to get an instance; mediationEnabled
     * defaults to true for callers that omit it.
     */
    companion object {
        @JvmStatic
        @JvmOverloads
        fun load(context: Context, placementKey: String,
                 callback: AdLoadCallback<TelvoRoAppOpenAd>,
                 mediationEnabled: Boolean = true) =
            TelvoRoFullscreenAd.load(
                context, placementKey, AdFormat.APP_OPEN, callback, mediationEnabled
            ) { a, m, l ->
                TelvoRoAppOpenAd(
                    placementKey, a, m, l
                )
            }
    }
}
