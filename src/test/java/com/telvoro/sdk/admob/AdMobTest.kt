/*
 * Checks the SDK's integration with Google Mobile Ads in both directions. The first group loads
 * the nofill_m_* placements, whose ads are expected to come from the admob network line. It then
 * shows them and checks callback order, rewards, banner impressions and the mediation report, plus
 * how MediationSettings and RequestConfig are written into AdMob's global RequestConfiguration.
 * The second group goes through Host, where AdMob loads the SDK through its custom event, and
 * checks parameter parsing, one-way flags, banner sizing, rewards and native asset mapping.
 * Several tests change global state in both the SDK and MobileAds, so each sets the values it
 * depends on.
 */
package com.telvoro.sdk.admob

import android.app.Activity
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.telvoro.host.Host
import com.telvoro.sdk.AdLoadCallback
import com.telvoro.sdk.BannerAdListener
import com.telvoro.sdk.FullScreenContentCallback
import com.telvoro.sdk.RewardItem
import com.telvoro.sdk.SdkTest
import com.telvoro.sdk.TelvoRo
import com.telvoro.sdk.TelvoRoBannerView
import com.telvoro.sdk.TelvoRoError
import com.telvoro.sdk.TelvoRoInterstitialAd
import com.telvoro.sdk.TelvoRoRewardedAd
import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.ContentRating
import com.telvoro.sdk.core.RequestConfig
import com.telvoro.sdk.mediation.MediatedFullscreenAd
import com.telvoro.sdk.mediation.MediationLoadCallback
import com.telvoro.sdk.mediation.MediationSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Both directions between TelvoRo and Google Mobile Ads (the stand-in in stubs/gma): AdMob as a
 * line in TelvoRo's waterfall (AdMobMediationAdapter), and AdMob loading TelvoRo through the
 * custom event (TelvoRoCustomEvent, driven by the host example's helpers).
 */
class AdMobTest : SdkTest() {
    /**
     * Created lazily, so only tests that show ads or attach views build an activity; setup() takes
     * it through create, start and resume.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Records full-screen callbacks in the order they arrive, so tests can compare the exact
     * sequence; a show failure also records its error message.
     */
    private class Calls : FullScreenContentCallback {
        val names = mutableListOf<String>()
        override fun onAdShowed() { names += "showed" }
        override fun onAdImpression() { names += "impression" }
        override fun onAdDismissed() { names += "dismissed" }
        override fun onAdFailedToShow(error: TelvoRoError) { names += "failed ${error.message}" }
    }

    // ---- Mediated path: AdMob as a line in TelvoRo's waterfall ----

    @Test
    fun interstitialFallsToAdmobLineShowsAndReportsCounts() {
        val ad = load<TelvoRoInterstitialAd> { TelvoRoInterstitialAd.load(app, "nofill_m_inter", it) }
        assertEquals("admob", ad.sourceInfo.network)
        val calls = Calls().also { ad.fullScreenContentCallback = it }
        ad.show(activity)
        // Callbacks arrive asynchronously, so the test polls until dismissal before comparing the
        // whole sequence.
        waitFor("dismissed") { "dismissed" in calls.names }
        assertEquals(listOf("showed", "impression", "dismissed"), calls.names)

        // Flushing the engine's reporter makes it send the counts it has collected. The awaited
        // report must show one request and one impression for this placement.
        TelvoRo.engine!!.reporter.flush()
        awaitRequest("POST /v1/mediation/report", "\"placementKey\":\"nofill_m_inter\"", "\"requests\":1,\"impressions\":1")
    }

    @Test
    fun rewardedFromAdmobLineGrantsOneReward() {
        val ad = load<TelvoRoRewardedAd> { TelvoRoRewardedAd.load(app, "nofill_m_rewarded", it) }
        assertEquals("admob", ad.sourceInfo.network)
        val calls = Calls().also { ad.fullScreenContentCallback = it }
        val rewards = mutableListOf<RewardItem>()
        // The trailing lambda collects every reward granted; exactly one RewardItem with type
        // reward and amount 1 is expected.
        ad.show(activity) { rewards += it }
        waitFor("dismissed") { "dismissed" in calls.names }
        assertEquals(listOf(RewardItem("reward", 1)), rewards)
    }

    @Test
    fun bannerViewHoldsAdmobViewAndCountsImpressionOnceAttached() {
        val events = mutableListOf<String>()
        val banner = TelvoRoBannerView(activity).apply {
            setPlacementKey("nofill_m_banner")
            setListener(object : BannerAdListener {
                override fun onAdLoaded() { events += "loaded" }
                override fun onAdFailedToLoad(error: TelvoRoError) { events += "failed ${error.message}" }
                override fun onAdImpression() { events += "impression" }
            })
            loadAd()
        }
        // Waits for the first listener event. It must be the load alone, with no impression while
        // the banner is still detached from a window.
        waitFor("banner load") { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        assertEquals("stand-in/nofill_m_banner", (banner.getChildAt(0) as AdView).adUnitId)
        // The impression is only expected once the banner is attached as the activity's content.
        activity.setContentView(banner)
        waitFor("banner impression") { "impression" in events }
    }

    @Test
    fun settingsBecomeGlobalRequestConfigurationWithChildDirectedCappedAtG() {
        // Child-directed settings set both the child and under-age tags to 1, and the MA rating is
        // capped down to G.
        AdMobMediationAdapter().initialize(app, MediationSettings(childDirected = true, maxAdContentRating = ContentRating.MA, testMode = false))
        MobileAds.getRequestConfiguration().run {
            assertEquals(1, tagForChildDirectedTreatment)
            assertEquals(1, tagForUnderAgeOfConsent)
            assertEquals("G", maxAdContentRating)
        }
        // Initializing again replaces the earlier values: when not child-directed, the child tag
        // becomes -1 and PG passes through unchanged.
        AdMobMediationAdapter().initialize(app, MediationSettings(childDirected = false, maxAdContentRating = ContentRating.PG, testMode = false))
        MobileAds.getRequestConfiguration().run {
            assertEquals(-1, tagForChildDirectedTreatment)
            assertEquals("PG", maxAdContentRating)
        }
    }

    @Test
    fun configurationSetAfterRegistrationReachesAdmobAndUnderAgeRaisesTheAgeGate() {
        // A configuration set after the adapter is registered must reach AdMob at once, and the T
        // rating is capped to G because the content is child-directed.
        TelvoRo.setRequestConfiguration(RequestConfig(childDirected = true, maxAdContentRating = ContentRating.T))
        MobileAds.getRequestConfiguration().run {
            assertEquals(listOf(1, 1), listOf(tagForChildDirectedTreatment, tagForUnderAgeOfConsent))
            assertEquals("G", maxAdContentRating)
        }
        // Resetting AdMob to defaults first shows that the under-age flag on its own sets both
        // tags to 1, rather than values left over from the step above.
        MobileAds.setRequestConfiguration(RequestConfiguration.Builder().build())
        TelvoRo.setRequestConfiguration(RequestConfig(tagForUnderAgeOfConsent = true))
        MobileAds.getRequestConfiguration().run {
            assertEquals(listOf(1, 1), listOf(tagForChildDirectedTreatment, tagForUnderAgeOfConsent))
        }
    }

    @Test
    fun blankUnitIdFailsWithAdmobCodeAndMessage() {
        var failure: String? = null
        // The unit id is only whitespace, so onFailed must receive AdMob's error code 1 in front
        // of its message.
        AdMobMediationAdapter().loadFullscreen(app, " ", AdFormat.INTERSTITIAL, TelvoRo.mediationSettings(),
            object : MediationLoadCallback<MediatedFullscreenAd> {
                override fun onLoaded(ad: MediatedFullscreenAd) { failure = "loaded" }
                override fun onFailed(message: String) { failure = message }
            })
        waitFor("failure") { failure != null }
        assertEquals("admob 1: invalid ad unit id", failure)
    }

    // ---- Custom-event path: AdMob loads TelvoRo ----

    @Test
    fun parameterIsBareKeyOrJsonAndBlankFailsWithCode1() {
        // Host drives the AdMob custom event; each call returns an object holding either the
        // loaded ad or an error.
        val host = Host(app)
        assertTrue(host.interstitial("ce_bare").ad != null)
        // The parameter may also be JSON with a placementKey, and the awaited GET shows the key
        // was taken from it.
        assertTrue(host.interstitial(""" {"placementKey": "ce_json"} """).ad != null)
        awaitRequest("GET /v1/ad?key=ce_json&")
        // A blank parameter fails with error code 1 instead of loading.
        assertEquals(1, host.interstitial("  ").error?.code)
    }

    @Test
    fun childDirectedAndTestFlagsAreOnlyEverTurnedOn() {
        // Both flags are cleared first, so the next step shows the custom event turning them on.
        TelvoRo.setRequestConfiguration(TelvoRo.getRequestConfiguration().copy(childDirected = false, forceTestMode = false))
        Host(app, childTag = 1, test = true).interstitial("ce_flags_on")
        TelvoRo.getRequestConfiguration().run { assertTrue(childDirected); assertTrue(forceTestMode) }
        // AdMob's off values never turn the flags back off; both stay true.
        Host(app, childTag = 0, test = false).interstitial("ce_flags_off")
        TelvoRo.getRequestConfiguration().run { assertTrue(childDirected); assertTrue(forceTestMode) }
    }

    @Test
    fun bannerPicksFormatFromSizeAndReportsImpression() {
        // A medium rectangle size must be requested as the banner_300x250 format.
        val banner = Host(app).banner("ce_mrec", AdSize.MEDIUM_RECTANGLE)
        awaitRequest("GET /v1/ad?key=ce_mrec&", "fmt=banner_300x250")
        activity.setContentView(banner.ad!!.view)
        waitFor("banner impression") { "reportAdImpression" in banner.events }
    }

    @Test
    fun rewardedFormatsPassTelvoRoRewardToAdmob() {
        val host = Host(app)
        // Runs the same checks for the plain rewarded and the rewarded-interstitial placement with
        // one Host.
        for (interstitial in listOf(false, true)) {
            val ad = host.rewarded(if (interstitial) "ce_rewarded_inter" else "ce_rewarded", interstitial)
            host.show(activity, ad, ad.ad!!::showAd)
            // AdMob must receive exactly one reward, coins with amount 10, and the events must
            // arrive in the order below for both formats.
            assertEquals(listOf("coins" to 10), ad.rewards.map { it.type to it.amount })
            assertEquals(
                listOf("onSuccess", "onAdOpened", "onVideoStart", "reportAdImpression", "onVideoComplete", "onUserEarnedReward", "onAdClosed"),
                ad.events,
            )
        }
    }

    @Test
    fun nativeMapsTestAssetsAndReportsImpressionAndClick() {
        val native = Host(app).native("ce_native")
        val mapper = native.ad!!
        assertEquals("Your TelvoRo code works", mapper.headline)
        assertEquals("Visit TelvoRo", mapper.callToAction)
        assertEquals("TelvoRo", mapper.advertiser)
        // Both overrides are true, so AdMob leaves clicks and impressions to the mapper, which
        // reports them itself.
        assertTrue(mapper.overrideClickHandling && mapper.overrideImpressionRecording)
        val container = android.widget.FrameLayout(activity).also { activity.setContentView(it) }
        // trackViews on an attached container leads to an impression, but no click is reported
        // until handleClick.
        mapper.trackViews(container, mutableMapOf(), mutableMapOf())
        waitFor("native impression") { "reportAdImpression" in native.events }
        assertFalse("reportAdClicked" in native.events)
        mapper.handleClick(container)
        // The click is reported first and leaving the application second.
        assertEquals(listOf("reportAdClicked", "onAdLeftApplication"), native.events.takeLast(2))
    }
}
