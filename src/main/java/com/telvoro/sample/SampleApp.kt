/*
 * Configures the ad SDK once at process start: debug logging, server base, request rules and a
 * mediation adapter, then an app-open manager.
 */
package com.telvoro.sample

import android.app.Application
import com.telvoro.sdk.TelvoRo
import com.telvoro.sdk.TelvoRoAppOpenManager
import com.telvoro.sdk.admob.AdMobMediationAdapter
import com.telvoro.sdk.core.ContentRating
import com.telvoro.sdk.core.RequestConfig

class SampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        TelvoRo.setDebugLogging(true)
        // The setting telvoro.server.url points a run at another ad server, e.g. a local stand-in.
        TelvoRo.initialize(this, System.getProperty("telvoro.server.url", "https://ad.adnetwork.example"))
        // Test mode is forced only in debug builds, and the rules are set before the app-open
        // manager below is started.
        TelvoRo.setRequestConfiguration(
            RequestConfig.Builder()
                .setChildDirected(false)
                .setMaxAdContentRating(ContentRating.PG)
                .setForceTestMode(BuildConfig.DEBUG)
                .build(),
        )
        TelvoRo.registerMediationAdapter(AdMobMediationAdapter())
        TelvoRoAppOpenManager(this, BuildConfig.PK_APP_OPEN).start()
    }
}
