/*
 * Wraps one filled TelvoRo NATIVE response for an app-built layout. Its beacons are created once
 * in the constructor. Text getters resolve through TestAdText on every read, using the device's
 * localized text. `registerView` starts a VisibilitySampler whose samples drive both render
 * detection and the ViewabilityTracker, and it points the given views' clicks at `performClick`.
 * `performClick` gets the click URL from the beacons before it notifies the listener or opens a
 * browser.
 */
package com.telvoro.sdk

import android.content.Context
import android.view.View

import com.telvoro.sdk.core.AdEngine
import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.AdResponse
import com.telvoro.sdk.core.AdResult
import com.telvoro.sdk.core.AdTexts
import com.telvoro.sdk.core.TestAdText
import com.telvoro.sdk.core.ViewabilityTracker

/**
 * A native ad. Obtain one via [load], render its assets in your own layout, then call
 * [registerView] on that layout.
 */
class TelvoRoNativeAd private constructor(
    private val ad: AdResponse,
    engine: AdEngine,
) {
    /** Impression, viewability and click beacons; paid events go to [onPaidEventListener]. */
    private val beacons = engine.beacons(ad) { v -> onPaidEventListener?.onPaidEvent(v) }

    /** Receives impression and click events. */
    var listener: BannerAdListener? = null

    /** Notified of this ad's paid events. */
    var onPaidEventListener: OnPaidEventListener? = null

    /**
     * Recomputed on every read: the ad and the device's localized text from TelvoRo.context are
     * passed to `TestAdText.of`, and the four text getters below read from the result.
     */
    private val texts: AdTexts get() = TestAdText.of(ad, deviceText(TelvoRo.context))
    val headline: String? get() = texts.headline
    val body: String? get() = texts.body
    val callToAction: String? get() = texts.cta
    val advertiser: String? get() = texts.advertiser
    val imageUrl: String? get() = ad.creative.assetUrl

    /**
     * How to render the [imageUrl] creative: `true` = the whole image, not cropped; `false` = fill
     * the frame. [imageFillColor] is the ARGB color to fill the frame with, or null.
     */
    val showWholeImage: Boolean get() = ad.creative.showWholeImage
    /**
     * Null when the creative gives no fill color.
     */
    val imageFillColor: Int? get() = ad.creative.fillColorArgb

    /** The ad label; on a test ad, the device's localized test-ad wording. */
    val adChoicesLabel: String get() = if (ad.test) deviceText(TelvoRo.context).testAd else ad.adLabel
    val isTest: Boolean get() = ad.test

    private var clickViews: List<View> = emptyList()
    private var tracker: ViewabilityTracker? = null
    private var sampler: VisibilitySampler? = null

    /**
     * Start visibility tracking on [container] and route taps on [clickableViews] to [performClick].
     * Replaces any earlier registration.
     */
    @JvmOverloads
    fun registerView(container: View, clickableViews: List<View> = listOf(container)) {
        // Any earlier sampler and click bindings are cleared first, so re-registering never leaves
        // two samplers running on one ad.
        unregisterView()
        // A fresh tracker is built for each registration from the ad's viewability settings, and
        // it fires the viewable beacon.
        val t = ViewabilityTracker(ad.viewability) { beacons.onViewable() }
        tracker = t
        sampler = VisibilitySampler(container) { now, pct, fg ->
            // Any visible pixels count as rendered; the listener hears the impression when the beacon reports it.
            if (pct > 0 && beacons.onRendered()) listener?.onAdImpression()
            // Every sample goes to the tracker, including ones with zero visible pixels, so it
            // sees visibility drop as well as rise.
            t.onSample(now, pct, fg)
        }.also { it.start() }
        clickViews = clickableViews
        // Each listener passes the tapped view's own context to `performClick`.
        clickableViews.forEach { v -> v.setOnClickListener { performClick(v.context) } }
    }

    /**
     * Stops sampling and removes the click listeners this ad installed, leaving the views unbound.
     */
    fun unregisterView() {
        sampler?.stop(); sampler = null
        clickViews.forEach { it.setOnClickListener(null) }; clickViews = emptyList()
    }

    /** Record the click and open the destination in a browser. */
    fun performClick(context: Context) {
        // When the beacons give no click URL, nothing happens: no listener call and no navigation.
        val url = beacons.clickUrl() ?: return
        listener?.onAdClicked()
        // If starting the browser fails, the click has still been counted and the listener told.
        openInBrowser(context, url)
    }

    /** Stop measuring and drop this ad's view bindings. */
    fun destroy() = unregisterView()

    companion object {
        /** Load a native ad. [callback] gets a [TelvoRoError] on failure, otherwise the ad ready
         *  to [registerView]. */
        @JvmStatic
        fun load(context: Context, placementKey: String, callback: AdLoadCallback<TelvoRoNativeAd>) {
            val engine = TelvoRo.engine ?: run {
                callback.onAdFailedToLoad(TelvoRoError.notInitialized); return
            }
            // Any result other than Filled becomes a load failure through
            // `TelvoRoError.fromResult`, and the engine used for the load is the same one that
            // builds the ad's beacons.
            engine.loadAd(placementKey, AdFormat.NATIVE) { r ->
                if (r is AdResult.Filled) callback.onAdLoaded(TelvoRoNativeAd(r.ad, engine))
                else callback.onAdFailedToLoad(TelvoRoError.fromResult(r))
            }
        }
    }
}
