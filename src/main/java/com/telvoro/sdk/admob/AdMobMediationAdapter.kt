/*
 * Connects Google Mobile Ads to the mediation layer for banners and for interstitial, rewarded,
 * rewarded-interstitial and app-open ads. initialize must run first: it turns MediationSettings
 * into the process-wide request configuration that every later load inherits. A banner load
 * returns its AdView wrapped as a MediatedBanner, with events forwarded from the moment of
 * loading. A full-screen load returns a Fullscreen holder instead, and that holder wires the
 * caller's events into the ad only when show is called. Load failures and show failures both reach
 * the caller as text of the form "admob <code>: <message>".
 */
package com.telvoro.sdk.admob

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.ContentRating
import com.telvoro.sdk.mediation.MediatedAdEvents
import com.telvoro.sdk.mediation.MediatedBanner
import com.telvoro.sdk.mediation.MediatedFullscreenAd
import com.telvoro.sdk.mediation.MediationLoadCallback
import com.telvoro.sdk.mediation.MediationNetworkAdapter
import com.telvoro.sdk.mediation.MediationSettings

/**
 * Google AdMob as a mediated network.
 *
 * Mediation settings are applied as a global [RequestConfiguration]: child-directed treatment,
 * under-age-of-consent and the maximum ad content rating.
 */
class AdMobMediationAdapter : MediationNetworkAdapter {

    override val network: String = "admob"

    override val adapterVersion: String = "0.2.0"

    /**
     * Any format not listed here, whether a new banner size or some other enum value, reports
     * false, and loadFullscreen rejects the same set through its else branch.
     */
    override fun supports(format: AdFormat): Boolean = when (format) {
        AdFormat.BANNER_320x50, AdFormat.BANNER_300x250,
        AdFormat.INTERSTITIAL, AdFormat.REWARDED,
        AdFormat.REWARDED_INTERSTITIAL, AdFormat.APP_OPEN -> true
        else -> false
    }

    /**
     * Every call replaces the global request configuration, so the most recent settings win for
     * all later loads across the process. The SDK itself is initialized at most once, and the
     * empty completion lambda means nothing waits for initialization to finish.
     */
    override fun initialize(context: Context, settings: MediationSettings) {
        // The request configuration and the SDK are both process-global.
        MobileAds.setRequestConfiguration(requestConfiguration(settings))
        if (!initialized) {
            initialized = true
            MobileAds.initialize(context) {}
        }
    }

    override fun loadBanner(
        context: Context,
        unitId: String,
        format: AdFormat,
        settings: MediationSettings,
        events: MediatedAdEvents,
        callback: MediationLoadCallback<MediatedBanner>,
    ) {
        // BANNER_300x250 gets AdSize.MEDIUM_RECTANGLE, and every other format, BANNER_320x50
        // included, gets AdSize.BANNER; the settings parameter is not read here.
        val view = AdView(context).apply {
            setAdSize(
                if (format == AdFormat.BANNER_300x250) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER,
            )
            adUnitId = unitId
        }
        // Makes sure the load callback fires at most once, so a second onAdLoaded or a failure
        // after success never reports again or destroys a banner the caller already holds.
        var settled = false
        val bannerView = view
        val banner = object : MediatedBanner {
            override val view: View = bannerView

            override fun destroy() {
                bannerView.destroy()
            }
        }
        view.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (!settled) {
                    settled = true
                    callback.onLoaded(banner)
                }
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                // When a load fails the view is destroyed before it is reported, so the caller
                // never receives it. A failure with code 3 and message "No fill" is reported as
                // "admob 3: No fill".
                if (!settled) {
                    settled = true
                    view.destroy()
                    callback.onFailed("admob ${error.code}: ${error.message}")
                }
            }

            // Impressions and clicks are forwarded whether or not the load settled, so they keep
            // flowing for the whole life of the banner.
            override fun onAdImpression() = events.onImpression()

            override fun onAdClicked() = events.onClicked()
        }
        // The paid listener is attached before loadAd so that no revenue event can arrive without
        // a listener.
        view.onPaidEventListener = paid(events)
        view.loadAd(AdRequest.Builder().build())
    }

    override fun loadFullscreen(
        context: Context,
        unitId: String,
        format: AdFormat,
        settings: MediationSettings,
        callback: MediationLoadCallback<MediatedFullscreenAd>,
    ) {
        val request = AdRequest.Builder().build()
        // The same failure formatter serves all four full-screen formats, so the error text
        // matches the banner path.
        val fail: (LoadAdError) -> Unit = { error ->
            callback.onFailed("admob ${error.code}: ${error.message}")
        }
        when (format) {
            AdFormat.INTERSTITIAL -> InterstitialAd.load(
                context, unitId, request,
                object : InterstitialAdLoadCallback() {
                    // Nothing is bound to the ad at load time; Fullscreen.bind attaches the
                    // content and paid callbacks only when the caller shows the ad with its
                    // events.
                    override fun onAdLoaded(ad: InterstitialAd) = callback.onLoaded(
                        Fullscreen(
                            bind = { events ->
                                ad.fullScreenContentCallback = content(events)
                                ad.onPaidEventListener = paid(events)
                            },
                            present = { activity, _ -> ad.show(activity) },
                        ),
                    )

                    override fun onAdFailedToLoad(error: LoadAdError) = fail(error)
                },
            )

            AdFormat.REWARDED -> RewardedAd.load(
                context, unitId, request,
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) = callback.onLoaded(
                        Fullscreen(
                            bind = { events ->
                                ad.fullScreenContentCallback = content(events)
                                ad.onPaidEventListener = paid(events)
                            },
                            present = { activity, events ->
                                ad.show(activity) { item ->
                                    events.onRewarded(item.type, item.amount)
                                }
                            },
                        ),
                    )

                    override fun onAdFailedToLoad(error: LoadAdError) = fail(error)
                },
            )

            AdFormat.REWARDED_INTERSTITIAL -> RewardedInterstitialAd.load(
                context, unitId, request,
                object : RewardedInterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedInterstitialAd) = callback.onLoaded(
                        Fullscreen(
                            bind = { events ->
                                ad.fullScreenContentCallback = content(events)
                                ad.onPaidEventListener = paid(events)
                            },
                            present = { activity, events ->
                                ad.show(activity) { item ->
                                    events.onRewarded(item.type, item.amount)
                                }
                            },
                        ),
                    )

                    override fun onAdFailedToLoad(error: LoadAdError) = fail(error)
                },
            )

            AdFormat.APP_OPEN -> AppOpenAd.load(
                context, unitId, request,
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) = callback.onLoaded(
                        Fullscreen(
                            bind = { events ->
                                ad.fullScreenContentCallback = content(events)
                                ad.onPaidEventListener = paid(events)
                            },
                            present = { activity, _ -> ad.show(activity) },
                        ),
                    )

                    override fun onAdFailedToLoad(error: LoadAdError) = fail(error)
                },
            )

            else ->
                callback.onFailed("$format not supported by admob")
        }
    }

    /** A loaded full-screen GMA ad wearing the [MediatedFullscreenAd] shape. */
    private class Fullscreen(
        private val bind: (MediatedAdEvents) -> Unit,
        private val present: (Activity, MediatedAdEvents) -> Unit,
    ) : MediatedFullscreenAd {
        /**
         * bind has to run before present so that the shown, impression and paid callbacks are in
         * place before the ad can fire them.
         */
        override fun show(activity: Activity, events: MediatedAdEvents) {
            bind(events)
            present(activity, events)
        }

        /**
         * No cleanup is done here; the wrapped ad object is simply released along with this
         * holder.
         */
        override fun destroy() = Unit
    }

    companion object {
        /** Guards the one-time SDK initialization. */
        @Volatile
        private var initialized = false

        /**
         * The builder starts from the current global configuration, so any field not set here
         * keeps its earlier value. When childDirected is false, that includes the
         * under-age-of-consent tag. Child-directed treatment, in contrast, is always written, as 1
         * or -1, so one call can overwrite what an earlier call set.
         */
        fun requestConfiguration(settings: MediationSettings): RequestConfiguration {
            val b = MobileAds.getRequestConfiguration().toBuilder()
            b.setTagForChildDirectedTreatment(if (settings.childDirected) 1 else -1)
            if (settings.childDirected) b.setTagForUnderAgeOfConsent(1)
            b.setMaxAdContentRating(admobRating(settings.maxAdContentRating, settings.childDirected))
            return b.build()
        }

        /**
         * A child-directed request is capped at G at the very least: the requested rating is
         * combined with G through ContentRating.stricter before being mapped to the rating string
         * GMA expects. Without child direction, only the requested rating takes part.
         */
        fun admobRating(r: ContentRating?, childDirected: Boolean): String =
            when (ContentRating.stricter(r, if (childDirected) ContentRating.G else null)) {
                ContentRating.G -> "G"
                ContentRating.PG -> "PG"
                ContentRating.T -> "T"
                ContentRating.MA -> "MA"
                null -> ""
            }

        /**
         * Passes on the paid value in micros, together with its currency code, exactly as GMA
         * reports them, with no conversion.
         */
        internal fun paid(events: MediatedAdEvents) = OnPaidEventListener { v ->
            events.onPaid(v.valueMicros, v.currencyCode)
        }

        /**
         * Each show gets a fresh callback bound to that show's events, and full-screen impressions
         * and clicks are reported from here rather than from the load callbacks.
         */
        internal fun content(events: MediatedAdEvents) = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() = events.onShown()

            override fun onAdDismissedFullScreenContent() = events.onDismissed()

            override fun onAdFailedToShowFullScreenContent(error: AdError) =
                events.onFailedToShow("admob ${error.code}: ${error.message}")

            override fun onAdImpression() = events.onImpression()

            override fun onAdClicked() = events.onClicked()
        }
    }
}
