/*
 * An in-line banner. loadAd runs the ad chain for the placement (the ad server first, then the
 * mediation waterfall when it is on) and renders the winner: a TelvoRo fill as the creative's
 * picture with its badge (the built-in test creative is for full-screen formats only), a mediated
 * fill as the network's own view. A VisibilitySampler on a TelvoRo fill drives the impression and
 * viewable beacons and the timed refresh. The view measures itself to the size its format names.
 */
package com.telvoro.sdk

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.telvoro.sdk.core.AdChain
import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.AdResponse
import com.telvoro.sdk.core.Cancellable
import com.telvoro.sdk.core.ChainResult
import com.telvoro.sdk.core.FullscreenUi
import com.telvoro.sdk.core.RefreshController
import com.telvoro.sdk.core.ViewabilityTracker
import com.telvoro.sdk.mediation.MediatedBanner

/** Banner ad view. Set the placement key, then call [loadAd]. */
class TelvoRoBannerView(context: Context) : FrameLayout(context) {
    private var placementKey = ""
    private var format = AdFormat.BANNER_320x50
    private var mediationEnabled = true
    private var autoRefreshEnabled = true
    private var listener: BannerAdListener? = null

    private var pending: Cancellable? = null
    private var sampler: VisibilitySampler? = null
    private var mediated: MediatedBanner? = null

    fun setPlacementKey(key: String) { placementKey = key }

    fun setAdFormat(f: AdFormat) { format = f; requestLayout() }

    fun setMediationEnabled(enabled: Boolean) { mediationEnabled = enabled }

    fun setAutoRefreshEnabled(enabled: Boolean) { autoRefreshEnabled = enabled }

    fun setListener(l: BannerAdListener?) { listener = l }

    /** Requests an ad and renders it; the listener hears the result. */
    fun loadAd() {
        val engine = TelvoRo.engine ?: return listener?.onAdFailedToLoad(TelvoRoError.notInitialized) ?: Unit
        val key = placementKey
        val loaders = if (!mediationEnabled) emptyMap() else MediationGlue.bannerLoaders(context, format) { line ->
            object : ReportingEvents(key, line) {
                override fun onImpression() { super.onImpression(); listener?.onAdImpression() }
                override fun onClicked() { listener?.onAdClicked() }
            }
        }
        pending?.cancel()
        pending = AdChain(engine, loaders).load(key, format, mediationEnabled) { r ->
            when (r) {
                is ChainResult.TelvoRo -> { render(r.ad); listener?.onAdLoaded() }
                is ChainResult.Mediated -> { show(r.ad.view); mediated = r.ad; listener?.onAdLoaded() }
                else -> listener?.onAdFailedToLoad(TelvoRoError.fromChain(r))
            }
        }
    }

    /** Replaces what the view shows, releasing the earlier ad. */
    private fun show(v: View) {
        sampler?.stop(); sampler = null
        mediated?.destroy(); mediated = null
        removeAllViews()
        addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun render(ad: AdResponse) {
        val engine = TelvoRo.engine ?: return
        val text = deviceText(context)
        val beacons = engine.beacons(ad)
        val onClick = {
            beacons.clickUrl()?.let { url -> listener?.onAdClicked(); openInBrowser(context, url) }
            Unit
        }
        val frame = FrameLayout(context)
        if (FullscreenUi.usesBuiltInTestCreative(ad, format)) {
            frame.addView(TestCreativeView(context, text, rewarded = false, compact = true, onCta = onClick))
        } else {
            frame.addView(ImageView(context).apply {
                scaleType = if (ad.creative.showWholeImage) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                ad.creative.fillColorArgb?.let { setBackgroundColor(it) }
                ad.creative.assetUrl?.let { url -> ImageLoader.load(url) { bmp -> bmp?.let(::setImageBitmap) } }
            })
        }
        FullscreenUi.badgeText(ad, text)?.let { badge ->
            frame.addView(TextView(context).apply {
                this.text = badge
                textSize = 10f
                setTextColor(Brand.INK)
                setBackgroundColor(Brand.GOLD)
                setPadding(6, 2, 6, 2)
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        }
        frame.setOnClickListener { onClick() }
        show(frame)
        val viewability = ViewabilityTracker(ad.viewability) { beacons.onViewable() }
        val refresh = RefreshController(ad.refreshSeconds)
        sampler = VisibilitySampler(frame) { now, pct, fg ->
            if (pct > 0 && beacons.onRendered()) listener?.onAdImpression()
            viewability.onSample(now, pct, fg)
            if (refresh.tick(now, pct >= ad.viewability.minVisiblePct, fg) && autoRefreshEnabled) {
                refresh.reset()
                loadAd()
            }
        }.also { it.start() }
    }

    /** Takes the width and height (dp) that the format's wire name gives, e.g. banner_320x50. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val (w, h) = format.wire.substringAfter('_').split('x').map { it.toInt() }
        val d = resources.displayMetrics.density
        super.onMeasure(
            MeasureSpec.makeMeasureSpec((w * d).toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((h * d).toInt(), MeasureSpec.EXACTLY),
        )
    }
}
