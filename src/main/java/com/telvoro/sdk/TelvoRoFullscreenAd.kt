/*
 * Holds one loaded full-screen ad, either a TelvoRo response or a live mediated network ad
 * together with the line that won it, and shows it at most once. The companion `load` resolves the
 * chain through MediationGlue and builds the concrete subclass through the `create` factory it is
 * given. Each subclass's `show` calls `showInternal`, which checks the shown flag, then expiry,
 * then the engine, before it marks the ad shown. A TelvoRo fill is stored as a FullscreenSession
 * and the overlay activity is started with that ad's id. A mediated fill is shown by its own
 * network, and its events are translated into the callback.
 */
package com.telvoro.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.AdResponse
import com.telvoro.sdk.core.ChainResult
import com.telvoro.sdk.core.MediationLine
import com.telvoro.sdk.core.PreloadTtl
import com.telvoro.sdk.mediation.MediatedFullscreenAd

/**
 * A ready-to-show full-screen ad. Obtain one via the `load` helper of a subclass, then show it once.
 *
 * Holds either the TelvoRo fill or the live mediated ad plus the line that won it. A TelvoRo fill
 * is shown in the [TelvoRoFullscreenActivity] overlay; a mediated fill through its own renderer.
 */
abstract class TelvoRoFullscreenAd internal constructor(
    val placementKey: String,
    internal val format: AdFormat,
    private val halalAd: AdResponse?,
    private val mediated: MediatedFullscreenAd?,
    private val line: MediationLine?,
) {
    /**
     * Monotonic time taken when the instance is built, which is when `load` hands the ad over, so
     * wall-clock changes don't affect the age check. For example, with `maxAgeMs` at 3,600,000 and
     * `loadedAt` at 10,000, the ad counts as expired once elapsedRealtime passes 3,610,000.
     */
    private val loadedAt = SystemClock.elapsedRealtime()

    /** Where the winning ad came from (TelvoRo, or a mediated network + line). */
    val sourceInfo: AdSourceInfo
        get() = line?.let { AdSourceInfo(it.network, it.id) } ?: AdSourceInfo("telvoro", null)

    /** Register to be notified of close / impression / click / show failure for this ad. */
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /** Register to be notified of paid events of a TelvoRo fill. */
    var onPaidEventListener: OnPaidEventListener? = null

    /** Reward details of a TelvoRo fill, or `null`. */
    val rewardItem: RewardItem?
        get() = halalAd?.reward?.toRewardItem()

    /** True once past [maxAgeMs] since loading or the server expiry — don't show; load a fresh one. */
    open val isExpired: Boolean
        get() = (halalAd?.isExpired(System.currentTimeMillis()) == true) ||
            (SystemClock.elapsedRealtime() - loadedAt > maxAgeMs)

    /** Server `expiresAtMs` of a TelvoRo fill; null for mediated. */
    internal val serverExpiresAtMs: Long? get() = halalAd?.expiresAtMs

    /** Destroy the mediated ad if this ad was never shown (a no-op once shown). */
    internal fun discard() { if (!shown) mediated?.destroy() }

    // Defaults to the format TTL; subclasses may override.
    internal open val maxAgeMs: Long get() = PreloadTtl.forFormat(format)

    /**
     * Becomes true in `showInternal` and is never reset. After that, `discard` does nothing and
     * any further show attempt fails with code 8.
     */
    private var shown = false

    /**
     * Show this ad once: a TelvoRo fill opens the overlay with a [FullscreenSession] carrying the
     * callback, [onPaidEventListener], [rewardListener], [userId] and [customData]; a mediated fill
     * is shown by its network, with its events forwarded to the callback.
     */
    internal fun showInternal(
        activity: Activity,
        rewardListener: OnUserEarnedRewardListener?,
        userId: String?,
        customData: String?,
    ) {
        // The callback is read once here, so the same instance receives every event of this show,
        // even if the property is reassigned later.
        val cb = fullScreenContentCallback
        // The shown check runs before the expiry check, so a second call reports "already shown"
        // even when the ad has also expired. Failures reach only the callback; nothing is thrown.
        if (shown) { cb?.onAdFailedToShow(TelvoRoError(TelvoRoError.ALREADY_SHOWN, "ad already shown")); return }
        if (isExpired) { cb?.onAdFailedToShow(TelvoRoError(TelvoRoError.EXPIRED, "ad expired; load a new one")); return }
        val engine = TelvoRo.engine ?: run {
            cb?.onAdFailedToShow(TelvoRoError.notInitialized); return
        }
        // Set only after every check passes, so a call rejected for a missing engine leaves the ad
        // unshown and it can be tried again.
        shown = true
        val ad = halalAd
        if (ad != null) {
            // Captured now, so later changes to `onPaidEventListener` don't reach this session's
            // paid events.
            val paidListener = onPaidEventListener
            FullscreenSessions.put(
                FullscreenSession(
                    ad = ad,
                    beacons = engine.beacons(ad) { v -> paidListener?.onPaidEvent(v) },
                    format = format,
                    placementKey = placementKey,
                    callback = cb,
                    rewardListener = rewardListener,
                    userId = userId,
                    customData = customData,
                ),
            )
            // The overlay receives only the ad id, which is the id of the session stored just
            // above.
            activity.startActivity(
                Intent(activity, TelvoRoFullscreenActivity::class.java)
                    .putExtra("com.telvoro.sdk.AD_ID", ad.id),
            )
            // Called right after `startActivity` so the overlay opens with no transition
            // animation.
            activity.overridePendingTransition(0, 0) // no transition animation
        } else {
            // `load` creates a mediated fill with both the ad and its line set, so both are
            // present on this path.
            val m = mediated ?: return
            val l = line ?: return
            m.show(
                activity,
                object : ReportingEvents(placementKey, l) {
                    // The base ReportingEvents records the impression before the app's callback
                    // hears it.
                    override fun onImpression() { super.onImpression(); cb?.onAdImpression() }
                    override fun onClicked() { cb?.onAdClicked() }
                    override fun onShown() {
                        // The engine is told about the show before the app callback runs.
                        engine.onFullscreenShown(placementKey, format)
                        cb?.onAdShowed()
                    }
                    // On both dismiss and show failure the mediated ad is destroyed here, because
                    // `discard` no longer does anything once the ad is shown.
                    override fun onDismissed() { m.destroy(); cb?.onAdDismissed() }
                    override fun onFailedToShow(message: String) {
                        m.destroy(); cb?.onAdFailedToShow(TelvoRoError(TelvoRoError.INTERNAL, message))
                    }
                    // `?: Unit` keeps the override's result Unit when no reward listener was
                    // supplied.
                    override fun onRewarded(type: String, amount: Int) =
                        rewardListener?.onUserEarnedReward(RewardItem(type, amount)) ?: Unit
                },
            )
        }
    }

    companion object {

        /** Resolve the app's mediation chain and hand the winner to [create] (see [MediationGlue]). */
        fun <A : TelvoRoFullscreenAd> load(
            context: Context,
            placementKey: String,
            format: AdFormat,
            callback: AdLoadCallback<A>,
            mediationEnabled: Boolean,
            create: (AdResponse?, MediatedFullscreenAd?, MediationLine?) -> A,
        ) {
            // Fails synchronously with `notInitialized` before any chain work starts.
            if (!TelvoRo.isInitialized) {
                callback.onAdFailedToLoad(TelvoRoError.notInitialized); return
            }
            // Any chain result other than a TelvoRo or mediated fill becomes a load failure
            // through `TelvoRoError.fromChain`.
            MediationGlue.loadFullscreen(context, placementKey, format, mediationEnabled) { r ->
                when (r) {
                    is ChainResult.TelvoRo ->
                        callback.onAdLoaded(create(r.ad, null, null))
                    is ChainResult.Mediated ->
                        callback.onAdLoaded(create(null, r.ad, r.line))
                    else -> callback.onAdFailedToLoad(TelvoRoError.fromChain(r))
                }
            }
        }
    }
}
