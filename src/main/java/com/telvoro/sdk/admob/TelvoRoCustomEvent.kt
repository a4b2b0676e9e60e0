/*
 * Bridges AdMob mediation requests to the TelvoRo SDK for banner, interstitial, rewarded,
 * rewarded interstitial and native ads. Each load method follows the same path. It reads a
 * placement key from the server parameter, and on failure reports error code 1. It then merges
 * AdMob's child-directed and test flags into the TelvoRo request configuration through
 * ensureReady, and loads the matching TelvoRo ad. TelvoRo load results go to AdMob's load
 * callback. Later show, impression and click events go to the per-ad callback that AdMob returns
 * from onSuccess; it is held in a nullable variable, so events that arrive before it is set are
 * dropped. The companion object holds the shared helpers for key parsing, error wrapping, event
 * forwarding and image download.
 */
package com.telvoro.sdk.admob

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.formats.NativeAd
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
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
import com.telvoro.sdk.BuildConfig
import com.telvoro.sdk.TelvoRo
import com.telvoro.sdk.TelvoRoBannerView
import com.telvoro.sdk.TelvoRoError
import com.telvoro.sdk.TelvoRoInterstitialAd
import com.telvoro.sdk.TelvoRoNativeAd
import com.telvoro.sdk.TelvoRoRewardedAd
import com.telvoro.sdk.TelvoRoRewardedInterstitialAd
import com.telvoro.sdk.core.AdFormat

/**
 * AdMob **custom-event** adapter for the TelvoRo network. It is a thin bridge: every request is
 * delegated to the TelvoRo core, and every outcome is reported back through the AdMob callbacks.
 */
class TelvoRoCustomEvent : Adapter() {

    /**
     * AdMob is told initialization succeeded only from the TelvoRo completion lambda, so it waits
     * until the TelvoRo core reports it is done.
     */
    override fun initialize(context: Context, callback: InitializationCompleteCallback, configurations: List<MediationConfiguration>) {
        TelvoRo.initialize(context) { callback.onInitializationSucceeded() }
    }

    /**
     * The adapter version is fixed, while the SDK version below is parsed from a string.
     */
    override fun getVersionInfo(): VersionInfo = VersionInfo(0, 2, 0)
    /**
     * Each dotted part becomes an Int, and any part that does not parse becomes 0; three zeros are
     * appended so at least three entries exist, and "0.2.0" yields [0,2,0,0,0,0] and
     * VersionInfo(0, 2, 0).
     */
    override fun getSDKVersionInfo(): VersionInfo = BuildConfig.SDK_VERSION.split('.').map { it.toIntOrNull() ?: 0 }
        .plus(listOf(0, 0, 0)).let { VersionInfo(it[0], it[1], it[2]) }

    // ---- Banner ----
    override fun loadBannerAd(config: MediationBannerAdConfiguration, callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>) {
        // The key comes from the "parameter" server parameter; when placementKey returns null, the
        // request fails at once with code 1 and nothing is loaded.
        val placement = placementKey(config.serverParameters.getString("parameter"))
            ?: return callback.onFailure(error(TelvoRoError.INVALID_REQUEST, "missing TelvoRo placement key"))
        ensureReady(config.context, config.taggedForChildDirectedTreatment(), config.isTestRequest)
        val view = TelvoRoBannerView(config.context).apply {
            setPlacementKey(placement)
            // The larger format is chosen only when both sides are big enough: 300x250 gives
            // BANNER_300x250, while 320x50 and 728x90 (height 90 < 250) both give BANNER_320x50.
            setAdFormat(if (config.adSize.width >= 300 && config.adSize.height >= 250) AdFormat.BANNER_300x250 else AdFormat.BANNER_320x50)
            // With auto-refresh and TelvoRo's own mediation turned off, this view serves exactly
            // one ad per AdMob request.
            setMediationEnabled(false)
            setAutoRefreshEnabled(false)
        }
        // This stays null until AdMob accepts the ad in onAdLoaded, and it also marks whether
        // success has already been reported.
        var adCallback: MediationBannerAdCallback? = null
        view.setListener(object : com.telvoro.sdk.BannerAdListener {
            override fun onAdLoaded() {
                adCallback = callback.onSuccess(object : MediationBannerAd {
                    override fun getView(): View = view
                })
            }
            override fun onAdFailedToLoad(error: TelvoRoError) {
                // A failure is passed on only before success, because AdMob's load callback must
                // not get a failure after onSuccess.
                if (adCallback == null) callback.onFailure(error(error.code, error.message))
            }
            override fun onAdImpression() { adCallback?.reportAdImpression() }
            // A click also reports onAdLeftApplication, because the TelvoRo click is treated as
            // opening content outside the app.
            override fun onAdClicked() { adCallback?.reportAdClicked(); adCallback?.onAdLeftApplication() }
        })
        view.loadAd()
    }

    // ---- Interstitial ----
    override fun loadInterstitialAd(config: MediationInterstitialAdConfiguration, callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) {
        val placement = placementKey(config.serverParameters.getString("parameter"))
            ?: return callback.onFailure(error(TelvoRoError.INVALID_REQUEST, "missing TelvoRo placement key"))
        ensureReady(config.context, config.taggedForChildDirectedTreatment(), config.isTestRequest)
        TelvoRoInterstitialAd.load(config.context, placement, object : com.telvoro.sdk.AdLoadCallback<TelvoRoInterstitialAd> {
            override fun onAdLoaded(ad: TelvoRoInterstitialAd) {
                // The content callback is installed before onSuccess, so it is in place before
                // AdMob can call show; until onSuccess returns, `shown` is null and any events are
                // dropped.
                var shown: MediationInterstitialAdCallback? = null
                ad.fullScreenContentCallback = forward(
                    showed = { shown?.onAdOpened() }, impression = { shown?.reportAdImpression() },
                    clicked = { shown?.reportAdClicked() }, dismissed = { shown?.onAdClosed() },
                    failed = { shown?.onAdFailedToShow(it) })
                // AdMob passes a Context to show. Only an Activity can present the ad, so any
                // other Context reports show failure code 5 instead.
                shown = callback.onSuccess(MediationInterstitialAd { ctx ->
                    activityOf(ctx)?.let { ad.show(it) } ?: shown?.onAdFailedToShow(error(TelvoRoError.NOT_READY, "no activity"))
                })
            }
            override fun onAdFailedToLoad(error: TelvoRoError) { callback.onFailure(error(error.code, error.message)) }
        }, false)
    }

    // ---- Rewarded + rewarded interstitial ----
    override fun loadRewardedAd(config: MediationRewardedAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) =
        loadRewardedCommon(config, callback, interstitial = false)

    override fun loadRewardedInterstitialAd(config: MediationRewardedAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) =
        loadRewardedCommon(config, callback, interstitial = true)

    private fun loadRewardedCommon(
        config: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>,
        interstitial: Boolean,
    ) {
        val placement = placementKey(config.serverParameters.getString("parameter"))
            ?: return callback.onFailure(error(TelvoRoError.INVALID_REQUEST, "missing TelvoRo placement key"))
        ensureReady(config.context, config.taggedForChildDirectedTreatment(), config.isTestRequest)

        // Both rewarded formats share this bridge, because the loaded rewarded interstitial is
        // accepted here as a TelvoRoRewardedAd.
        fun bridge(ad: com.telvoro.sdk.TelvoRoRewardedAd) {
            var shown: MediationRewardedAdCallback? = null
            ad.fullScreenContentCallback = forward(
                showed = { shown?.onAdOpened(); shown?.onVideoStart() }, impression = { shown?.reportAdImpression() },
                clicked = { shown?.reportAdClicked() }, dismissed = { shown?.onAdClosed() },
                failed = { shown?.onAdFailedToShow(it) })
            // The lambda given to ad.show runs when TelvoRo grants the reward. It reports video
            // complete first, then the reward with TelvoRo's type and amount wrapped in an AdMob
            // RewardItem.
            shown = callback.onSuccess(MediationRewardedAd { ctx ->
                val activity = activityOf(ctx)
                if (activity == null) shown?.onAdFailedToShow(error(TelvoRoError.NOT_READY, "no activity"))
                else ad.show(activity) { reward ->
                    shown?.onVideoComplete()
                    shown?.onUserEarnedReward(object : com.google.android.gms.ads.rewarded.RewardItem {
                        override fun getType(): String = reward.type
                        override fun getAmount(): Int = reward.amount
                    })
                }
            })
        }

        // The flag only selects which TelvoRo class loads the ad; success and failure are then
        // handled the same way.
        if (interstitial) {
            TelvoRoRewardedInterstitialAd.load(config.context, placement, object : com.telvoro.sdk.AdLoadCallback<TelvoRoRewardedInterstitialAd> {
                override fun onAdLoaded(ad: TelvoRoRewardedInterstitialAd) { bridge(ad) }
                override fun onAdFailedToLoad(error: TelvoRoError) { callback.onFailure(error(error.code, error.message)) }
            }, false)
        } else {
            TelvoRoRewardedAd.load(config.context, placement, object : com.telvoro.sdk.AdLoadCallback<TelvoRoRewardedAd> {
                override fun onAdLoaded(ad: TelvoRoRewardedAd) { bridge(ad) }
                override fun onAdFailedToLoad(error: TelvoRoError) { callback.onFailure(error(error.code, error.message)) }
            }, false)
        }
    }

    // ---- Native ----
    override fun loadNativeAd(config: MediationNativeAdConfiguration, callback: MediationAdLoadCallback<com.google.android.gms.ads.mediation.UnifiedNativeAdMapper, MediationNativeAdCallback>) {
        val placement = placementKey(config.serverParameters.getString("parameter"))
            ?: return callback.onFailure(error(TelvoRoError.INVALID_REQUEST, "missing TelvoRo placement key"))
        ensureReady(config.context, config.taggedForChildDirectedTreatment(), config.isTestRequest)
        val ctx = config.context
        TelvoRoNativeAd.load(ctx, placement, object : com.telvoro.sdk.AdLoadCallback<TelvoRoNativeAd> {
            override fun onAdLoaded(ad: TelvoRoNativeAd) {
                // Success is reported to AdMob only after the image download finishes, so a slow
                // image delays the load result by up to the download timeouts.
                fetchDrawable(ctx, ad.imageUrl) { drawable ->
                    val mapper = NativeMapper(ad, drawable)
                    // The mapper's callback is set only after onSuccess returns, so TelvoRo
                    // impressions or clicks before that point are not reported.
                    mapper.callback = callback.onSuccess(mapper)
                }
            }
            override fun onAdFailedToLoad(error: TelvoRoError) { callback.onFailure(error(error.code, error.message)) }
        })
    }

    /** Maps the TelvoRo native model onto an AdMob native-ad mapper. */
    private class NativeMapper(private val ad: TelvoRoNativeAd, drawable: Drawable?) : com.google.android.gms.ads.mediation.UnifiedNativeAdMapper() {
        var callback: MediationNativeAdCallback? = null
        init {
            // A missing text asset becomes an empty string, not null.
            headline = ad.headline ?: ""; body = ad.body ?: ""; callToAction = ad.callToAction ?: ""
            advertiser = ad.advertiser ?: ""
            val url = ad.imageUrl
            // An image is set only when both the URL and the downloaded drawable exist; if the
            // download fails, the ad still loads with no images.
            if (url != null && drawable != null) { images = listOf(UrlImage(Uri.parse(url), drawable)); hasVideoContent = false }
            // With both overrides set, AdMob leaves clicks and impressions to this mapper: clicks
            // go through handleClick, and impressions come from the TelvoRo listener below.
            overrideClickHandling = true
            overrideImpressionRecording = true
            ad.listener = object : com.telvoro.sdk.BannerAdListener {
                override fun onAdImpression() { callback?.reportAdImpression() }
                override fun onAdClicked() { callback?.reportAdClicked(); callback?.onAdLeftApplication() }
            }
        }
        override fun trackViews(containerView: View, clickableAssetViews: MutableMap<String, View>, nonclickableAssetViews: MutableMap<String, View>) {
            // If AdMob gives no clickable asset views, the whole container is registered as the
            // clickable view.
            ad.registerView(containerView, clickableAssetViews.values.toList().ifEmpty { listOf(containerView) })
        }
        override fun untrackView(view: View) { ad.unregisterView() }
        override fun handleClick(view: View) { ad.performClick(view.context) }
    }

    /**
     * Wraps an already downloaded drawable so AdMob can display it without fetching the image
     * again; the scale is fixed at 1.0.
     */
    private class UrlImage(private val uri: Uri, private val drawable: Drawable) : NativeAd.Image() {
        override fun getDrawable(): Drawable = drawable
        override fun getUri(): Uri = uri
        override fun getScale(): Double = 1.0
    }

    private companion object {
        const val DOMAIN = "com.telvoro.sdk"

        /**
         * Accepts either a bare key or a JSON object. "  abc " gives "abc", and
         * {"placementKey":"abc"} gives "abc". Null, blank input, a JSON object without a string
         * placementKey, or a parse RuntimeException all give null.
         */
        fun placementKey(parameter: String?): String? {
            val p = parameter?.trim().orEmpty()
            if (p.isEmpty()) return null
            if (!p.startsWith("{")) return p
            return try { (com.telvoro.sdk.core.Json.parseObject(p)["placementKey"] as? String) } catch (e: RuntimeException) { null }
        }

        fun error(code: Int, message: String) = AdError(code, message, DOMAIN)

        fun activityOf(ctx: Context): Activity? = ctx as? Activity

        /**
         * The flags can only be turned on here, never off. For example, with childDirected false
         * and childTag 1 (AdMob's tagged-true value), c becomes true and a copied configuration is
         * stored. If nothing changes, the configuration is not written at all.
         */
        fun ensureReady(context: Context, childTag: Int, isTest: Boolean) {
            TelvoRo.initialize(context)
            val cfg = TelvoRo.getRequestConfiguration()
            val c = cfg.childDirected || childTag == 1
            val t = cfg.forceTestMode || isTest
            // Because the merged flags are stored on the shared TelvoRo configuration, they stay
            // in effect for later requests too.
            if (c != cfg.childDirected || t != cfg.forceTestMode) TelvoRo.setRequestConfiguration(cfg.copy(childDirected = c, forceTestMode = t))
        }

        fun forward(
            showed: () -> Unit, impression: () -> Unit, clicked: () -> Unit,
            dismissed: () -> Unit, failed: (AdError) -> Unit,
        ): com.telvoro.sdk.FullScreenContentCallback = object : com.telvoro.sdk.FullScreenContentCallback {
            override fun onAdShowed() = showed()
            override fun onAdImpression() = impression()
            override fun onAdClicked() = clicked()
            override fun onAdDismissed() = dismissed()
            // Every TelvoRo show error is turned into an AdError under DOMAIN with its code and
            // message kept.
            override fun onAdFailedToShow(error: TelvoRoError) = failed(error(error.code, error.message))
        }

        /** Fetches an image off the main thread, then hands the drawable back on the main thread. */
        fun fetchDrawable(ctx: Context, url: String?, done: (Drawable?) -> Unit) {
            // done always runs on the main thread, even when there is no URL, so callers never get
            // the result synchronously inside this call.
            val main = android.os.Handler(android.os.Looper.getMainLooper())
            if (url == null) { main.post { done(null) }; return }
            Thread {
                val drawable = try {
                    val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                    // The timeouts limit how long onAdLoaded can hold back the AdMob success: 5
                    // seconds to connect and 10 seconds to read.
                    conn.connectTimeout = 5000; conn.readTimeout = 10000
                    // decodeStream returns null for data it cannot decode, which gives a null
                    // drawable; disconnect runs in finally whether or not decoding succeeds.
                    try { android.graphics.BitmapFactory.decodeStream(conn.inputStream)?.let { b -> android.graphics.drawable.BitmapDrawable(ctx.resources, b) } } finally { conn.disconnect() }
                } catch (e: Exception) { null }
                // Any exception during the download also yields null, so done is called exactly
                // once either way.
                main.post { done(drawable) }
            }.start()
        }
    }
}
