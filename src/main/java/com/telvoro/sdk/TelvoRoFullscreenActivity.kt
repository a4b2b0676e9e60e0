/*
 * The overlay that shows a TelvoRo full-screen ad. It finds the FullscreenSession stored under the
 * ad id it is started with, builds its views in code (the built-in test creative or the creative's
 * picture, the badge and a close control), tells the engine and the callback that the ad showed,
 * and lets a VisibilitySampler drive the impression and viewable beacons. Rewarded formats hold
 * the close control behind a countdown, then claim the reward from the server and hand it to the
 * session's listener. Closing reports the dismissal, removes the session and finishes.
 */
package com.telvoro.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.telvoro.sdk.core.AdEngine
import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.FullscreenUi
import com.telvoro.sdk.core.SdkText
import com.telvoro.sdk.core.ViewabilityTracker

/** Full-screen overlay for interstitial, rewarded, rewarded interstitial and app-open ads. */
class TelvoRoFullscreenActivity : Activity() {
    private var session: FullscreenSession? = null
    private var sampler: VisibilitySampler? = null
    private val handler = Handler(Looper.getMainLooper())

    /** False while a rewarded countdown runs: neither the close control nor back closes the ad. */
    private var closable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = FullscreenSessions.get(intent.getStringExtra(EXTRA_AD_ID))
        val engine = TelvoRo.engine
        if (s == null || engine == null) {
            finish(); return
        }
        session = s
        val ad = s.ad
        val text = deviceText(this)
        val testCreative = FullscreenUi.usesBuiltInTestCreative(ad, s.format)
        val creative: View = if (testCreative) {
            TestCreativeView(this, text, s.format.isRewarded) { click(s) }
        } else {
            ImageView(this).apply {
                scaleType = if (ad.creative.showWholeImage) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(ad.creative.fillColorArgb ?: Brand.NIGHT)
                ad.creative.assetUrl?.let { url -> ImageLoader.load(url) { bmp -> bmp?.let(::setImageBitmap) } }
            }
        }
        creative.setOnClickListener { click(s) }
        val close = chip(if (s.format == AdFormat.APP_OPEN) text.continueToApp else text.close)
        close.setOnClickListener { if (closable) dismiss() }
        val root = FrameLayout(this)
        root.addView(creative, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        FullscreenUi.badgeText(ad, text)?.let {
            root.addView(chip(it), FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START))
        }
        root.addView(close, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        if (s.format.isRewarded) {
            // The built-in test creative shows the watch note itself; the chip then waits for the earned text.
            val note = chip(text.rewardWatch).apply { if (testCreative) visibility = View.GONE }
            root.addView(note, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
            countDown(s, engine, text, close, note, REWARD_SECONDS)
        }
        setContentView(root)

        engine.onFullscreenShown(s.placementKey, s.format)
        s.callback?.onAdShowed()
        val viewability = ViewabilityTracker(ad.viewability) { s.beacons.onViewable() }
        sampler = VisibilitySampler(creative) { now, pct, fg ->
            if (pct > 0 && s.beacons.onRendered()) s.callback?.onAdImpression()
            viewability.onSample(now, pct, fg)
        }.also { it.start() }
    }

    /** Shows the seconds [left] on the close control; at zero it claims the reward. */
    private fun countDown(s: FullscreenSession, engine: AdEngine, text: SdkText, close: TextView, note: TextView, left: Int) {
        if (left > 0) {
            closable = false
            close.text = text.rewardIn(left)
            handler.postDelayed({ countDown(s, engine, text, close, note, left - 1) }, 1_000)
            return
        }
        closable = true
        close.text = text.close
        engine.completeReward(s.ad, s.beacons, s.userId, s.customData) { result ->
            if (result != null) {
                s.rewardListener?.onUserEarnedReward(s.ad.reward.toRewardItem())
                note.text = text.rewardEarned
                note.visibility = View.VISIBLE
            }
        }
    }

    private fun click(s: FullscreenSession) {
        val url = s.beacons.clickUrl() ?: return
        s.callback?.onAdClicked()
        openInBrowser(this, url)
    }

    private fun dismiss() {
        val s = session ?: return
        session = null
        sampler?.stop()
        handler.removeCallbacksAndMessages(null)
        s.callback?.onAdDismissed()
        FullscreenSessions.remove(s.ad.id)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (closable) dismiss()
    }

    override fun onDestroy() {
        sampler?.stop()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** A small rounded label on a dark translucent background. */
    private fun chip(label: String) = TextView(this).apply {
        val d = resources.displayMetrics.density
        text = label
        setTextColor(Brand.SOFT_TEXT)
        typeface = Typeface.DEFAULT_BOLD
        setPadding((12 * d).toInt(), (6 * d).toInt(), (12 * d).toInt(), (6 * d).toInt())
        background = GradientDrawable().apply { setColor(0x99000000.toInt()); cornerRadius = 14 * d }
    }

    private companion object {
        const val EXTRA_AD_ID = "com.telvoro.sdk.AD_ID"
        const val REWARD_SECONDS = 5
    }
}

/** Opens [url] in the browser; a failure to start it (no browser) is ignored. */
internal fun openInBrowser(context: Context, url: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the browser.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
    }
}
