// Stands in for the Google Mobile Ads host program, which loads TelvoRoCustomEvent in a real app and is not available here.
package com.telvoro.host

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.rewarded.RewardItem
import com.telvoro.sdk.SdkTest
import com.telvoro.sdk.SdkTest.Companion.waitFor
import com.telvoro.sdk.TelvoRoFullscreenActivity
import com.telvoro.sdk.admob.TelvoRoCustomEvent
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the host holds for one ad: its load result and, by name, every callback it received. */
class HostAd<A>(val label: String) :
    MediationBannerAdCallback, MediationInterstitialAdCallback, MediationRewardedAdCallback, MediationNativeAdCallback {
    val events = mutableListOf<String>()
    val rewards = mutableListOf<RewardItem>()
    var ad: A? = null
    var error: AdError? = null

    fun record(name: String, detail: String = "") {
        events += name
        println("[host] $label: $name$detail")
    }

    /** The load callback handed to the adapter; onSuccess returns this object as the ad's callback. */
    @Suppress("UNCHECKED_CAST")
    fun <C> loadCallback() = object : MediationAdLoadCallback<A, C> {
        override fun onSuccess(ad: A): C { this@HostAd.ad = ad; record("onSuccess"); return this@HostAd as C }
        override fun onFailure(error: AdError) { this@HostAd.error = error; record("onFailure", " ${error.code} ${error.message}") }
    }

    override fun onAdOpened() = record("onAdOpened")
    override fun onVideoStart() = record("onVideoStart")
    override fun reportAdImpression() = record("reportAdImpression")
    override fun reportAdClicked() = record("reportAdClicked")
    override fun onAdLeftApplication() = record("onAdLeftApplication")
    override fun onVideoComplete() = record("onVideoComplete")
    override fun onUserEarnedReward(reward: RewardItem) { rewards += reward; record("onUserEarnedReward", " ${reward.type} x${reward.amount}") }
    override fun onAdClosed() = record("onAdClosed")
    override fun onAdFailedToShow(error: AdError) = record("onAdFailedToShow", " ${error.code} ${error.message}")
}

/** The host's side of the custom event: configurations, loads, and shows through the overlay. */
class Host(private val context: Context, private val childTag: Int = 0, private val test: Boolean = true) {
    val adapter = TelvoRoCustomEvent()

    /** AdMob's server parameters: `parameter` holds the placement key (bare or as JSON). */
    fun params(parameter: String) = Bundle().apply { putString("parameter", parameter) }

    fun initialize(parameter: String) {
        var done = false
        // The lambda compiles only because this stub's InitializationCompleteCallback has one
        // method; the SDK's also declares onInitializationFailed(String), so a failing adapter is
        // never seen here, and just one configuration is passed.
        adapter.initialize(context, { done = true; println("[host] onInitializationSucceeded") }, listOf(MediationConfiguration(params(parameter))))
        waitFor("initialization") { done }
    }

    private fun <A> settle(h: HostAd<A>) = h.also { waitFor("${h.label} load") { h.ad != null || h.error != null } }

    fun banner(parameter: String, size: AdSize = AdSize.BANNER) = settle(HostAd<MediationBannerAd>("banner").also {
        adapter.loadBannerAd(MediationBannerAdConfiguration(context, params(parameter), childTag, test, size), it.loadCallback())
    })

    fun interstitial(parameter: String) = settle(HostAd<MediationInterstitialAd>("interstitial").also {
        adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(context, params(parameter), childTag, test), it.loadCallback())
    })

    fun rewarded(parameter: String, interstitial: Boolean = false): HostAd<MediationRewardedAd> {
        val h = HostAd<MediationRewardedAd>(if (interstitial) "rewarded interstitial" else "rewarded")
        val config = MediationRewardedAdConfiguration(context, params(parameter), childTag, test)
        if (interstitial) adapter.loadRewardedInterstitialAd(config, h.loadCallback()) else adapter.loadRewardedAd(config, h.loadCallback())
        return settle(h)
    }

    fun native(parameter: String) = settle(HostAd<UnifiedNativeAdMapper>("native").also {
        adapter.loadNativeAd(MediationNativeAdConfiguration(context, params(parameter), childTag, test), it.loadCallback())
    })

    /** Shows a full-screen ad on [activity], drives the overlay it starts, then closes it as a user would. */
    fun show(activity: Activity, h: HostAd<*>, showAd: (Context) -> Unit) {
        showAd(activity)
        // Robolectric records started activities without launching them, so the overlay is built
        // by hand from the intent the ad fired; on a device the system starts it.
        val overlay = Robolectric.buildActivity(TelvoRoFullscreenActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        waitFor("impression") { "reportAdImpression" in h.events }
        if (h.ad is MediationRewardedAd) waitFor("reward") { h.rewards.isNotEmpty() }
        @Suppress("DEPRECATION") overlay.get().onBackPressed()
        waitFor("close") { "onAdClosed" in h.events }
        overlay.pause().stop().destroy()
    }
}

/** Plays the host: `mvn -B test -Dtest=AdMobHostExample`. */
class AdMobHostExample : SdkTest() {
    @Test
    fun run() {
        val host = Host(app)
        host.initialize("pk_host_banner")
        host.adapter.versionInfo.let { println("[host] adapter version ${it.majorVersion}.${it.minorVersion}.${it.microVersion}") }
        host.adapter.sdkVersionInfo.let { println("[host] SDK version ${it.majorVersion}.${it.minorVersion}.${it.microVersion}") }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = FrameLayout(activity).also { activity.setContentView(it) }

        val banner = host.banner("pk_host_banner", AdSize(320, 50))
        content.addView(banner.ad!!.view)
        waitFor("banner impression") { "reportAdImpression" in banner.events }

        host.interstitial("""{"placementKey":"pk_host_interstitial"}""").let { host.show(activity, it, it.ad!!::showAd) }
        host.rewarded("pk_host_rewarded").let { host.show(activity, it, it.ad!!::showAd) }
        host.rewarded("pk_host_rewarded_interstitial", interstitial = true).let { host.show(activity, it, it.ad!!::showAd) }

        val native = host.native("pk_host_native")
        val mapper = native.ad!!
        println("[host] native assets: headline='${mapper.headline}' body='${mapper.body}' cta='${mapper.callToAction}' " +
            "advertiser='${mapper.advertiser}' images=${mapper.images.size}")
        val container = FrameLayout(activity).apply { addView(TextView(activity).apply { text = mapper.headline }) }
        content.addView(container)
        mapper.trackViews(container, mutableMapOf("headline" to container.getChildAt(0)), mutableMapOf())
        waitFor("native impression") { "reportAdImpression" in native.events }
        mapper.handleClick(container)
    }
}
