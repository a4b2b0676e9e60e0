/*
 * Checks TelvoRo's entry rules. A RequestConfig set before initialize is kept by the engine and
 * passed to adapters registered early, and one set afterwards shapes the next ad request. Adapters
 * are kept by network name, and loads made before initialize fail with NOT_INITIALIZED.
 */
package com.telvoro.sdk

import android.content.Context
import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.ContentRating
import com.telvoro.sdk.core.RequestConfig
import com.telvoro.sdk.mediation.MediationNetworkAdapter
import com.telvoro.sdk.mediation.MediationSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the entry object joins: configuration, adapters and the not-initialized state. */
class TelvoRoTest : SdkTest() {
    /**
     * Test adapter that records the settings for each initialize call; supports returns false for
     * every format.
     */
    private class Adapter(override val network: String) : MediationNetworkAdapter {
        val initialized = mutableListOf<MediationSettings>()
        override val adapterVersion = "1"
        override fun supports(format: AdFormat) = false
        override fun initialize(context: Context, settings: MediationSettings) { initialized += settings }
    }

    @Test
    fun configurationSetBeforeOrAfterInitializeReachesEveryRequest() {
        // Clears the SDK that SampleApp started, so the configuration and the registration happen
        // before initialize.
        resetSdk()
        val before = RequestConfig.Builder().setChildDirected(true).setMaxAdContentRating(ContentRating.G).build()
        TelvoRo.setRequestConfiguration(before)
        val early = Adapter("early")
        TelvoRo.registerMediationAdapter(early)
        var ready = false
        TelvoRo.initialize(app, server.url()) { ready = true }
        waitFor("onComplete") { ready }
        assertSame(before, TelvoRo.engine!!.config)
        // The adapter was initialized once, with the configuration's child-directed flag, the G
        // rating and false.
        assertEquals(listOf(MediationSettings(true, ContentRating.G, false)), early.initialized)

        TelvoRo.setRequestConfiguration(
            RequestConfig.Builder().setTagForUnderAgeOfConsent(true).setForceTestMode(true).build(),
        )
        // Uses a nofill placement with the last argument false, so the single request shows the
        // new configuration's flags; the new configuration sets no child-directed flag, and
        // coppa=1 is absent.
        loadError<TelvoRoInterstitialAd> { TelvoRoInterstitialAd.load(app, "nofill_rules", it, false) }
        val request = requests("GET /v1/ad?key=nofill_rules").single()
        listOf("tfua=1", "test=1", "pz=0").forEach { assertTrue("$it in $request", it in request) }
        assertFalse(request, "coppa=1" in request)
    }

    @Test
    fun adaptersAreKeptByNetwork() {
        val first = Adapter("net")
        val second = Adapter("net")
        TelvoRo.registerMediationAdapter(first)
        TelvoRo.registerMediationAdapter(second)
        assertSame(second, TelvoRo.adapters()["net"])
        // Registering the same network twice keeps the second adapter in place of the first, and
        // "admob", present from SampleApp's start, stays first in the keys.
        assertEquals(listOf("admob", "net"), TelvoRo.adapters().keys.toList())
        // The SDK is already initialized, so registering initializes the adapter right away,
        // exactly once, with no wait.
        assertEquals(1, second.initialized.size)
    }

    @Test
    fun loadsBeforeInitializeFailWithCode7() {
        // resetSdk leaves the engine null, so the load calls below run with no initialized SDK.
        resetSdk()
        assertEquals(TelvoRoError.NOT_INITIALIZED, loadError<TelvoRoRewardedAd> { TelvoRoRewardedAd.load(app, "pk", it) }.code)
        assertEquals(TelvoRoError.NOT_INITIALIZED, loadError<TelvoRoNativeAd> { TelvoRoNativeAd.load(app, "pk", it) }.code)
        var error: TelvoRoError? = null
        // A banner reports the same code through its listener's onAdFailedToLoad, checked right
        // after loadAd with no wait.
        TelvoRoBannerView(app).apply {
            setListener(object : BannerAdListener {
                override fun onAdFailedToLoad(error2: TelvoRoError) { error = error2 }
            })
        }.loadAd()
        assertEquals(TelvoRoError.NOT_INITIALIZED, error?.code)
    }
}
