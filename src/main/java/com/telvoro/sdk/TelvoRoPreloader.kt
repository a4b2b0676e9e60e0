/*
 * Keeps one AdPreloader per placement key to buffer ready full-screen ads. A start call builds a
 * preloader whose load function turns the format-specific load callbacks into PreloadResult
 * values, stores it in the map and then starts it. The poll calls take a buffered ad from that
 * preloader and cast it to the requested type. Preloader events are passed to the public Listener
 * together with the placement key, and a failure with no retry scheduled is logged as a warning.
 * stop and stopAll stop preloaders and remove them from the map.
 */
package com.telvoro.sdk

import android.content.Context
import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.AdPreloader
import com.telvoro.sdk.core.Backoff
import com.telvoro.sdk.core.Clock
import com.telvoro.sdk.core.ErrorCode
import com.telvoro.sdk.core.LoadError
import com.telvoro.sdk.core.Logger
import com.telvoro.sdk.core.PreloadListener
import com.telvoro.sdk.core.PreloadResult
import com.telvoro.sdk.core.PreloadTtl

/**
 * Ad preloading for consuming apps, backed by the SDK's generic
 * [AdPreloader].
 *
 * Usage:
 * ```
 * TelvoRoPreloader.startInterstitial(ctx, "level_end", bufferSize = 1)
 * …later…
 * val ad = TelvoRoPreloader.pollInterstitial("level_end") // null ⇒ load on demand
 * ```
 *
 * Each placement keeps at most `bufferSize` (clamped to 1..5) ready ads,
 * swaps expired ones out, and retries failed loads with backoff.
 */
object TelvoRoPreloader {

    /** Override to observe preload lifecycle / failures. */
    interface Listener {
        /**
         * Every callback has an empty default, so an implementation overrides only the events it
         * needs.
         */
        fun onAdPreloaded(placementKey: String) {}
        /**
         * A null nextRetryMs means no further retry is scheduled and preloading for that placement
         * has stopped.
         */
        fun onAdFailedToPreload(placementKey: String, error: TelvoRoError, nextRetryMs: Long?) {}
        fun onAdExpired(placementKey: String) {}
    }

    /** Optional global listener notified for every placement's preload lifecycle. */
    @JvmStatic
    var listener: Listener? = null

    /**
     * Holds one preloader per placement key. Because start ignores a key that is already present,
     * the format and buffer size from the first call stay in force until stop removes the key.
     */
    private val preloaders = HashMap<String, AdPreloader<out TelvoRoFullscreenAd>>()

    /**
     * Returns Unit. A second call for a running placement does nothing, even if it passes a
     * different bufferSize.
     */
    @JvmStatic
    @JvmOverloads
    fun startInterstitial(context: Context, placementKey: String, bufferSize: Int = 1) =
        start(context, placementKey, AdFormat.INTERSTITIAL, bufferSize) { ctx, key, cb ->
            TelvoRoInterstitialAd.load(ctx, key, cb)
        }

    @JvmStatic
    @JvmOverloads
    fun startRewarded(context: Context, placementKey: String, bufferSize: Int = 1) =
        start(context, placementKey, AdFormat.REWARDED, bufferSize) { ctx, key, cb ->
            TelvoRoRewardedAd.load(ctx, key, cb)
        }

    @JvmStatic
    @JvmOverloads
    fun startAppOpen(context: Context, placementKey: String, bufferSize: Int = 1) =
        start(context, placementKey, AdFormat.APP_OPEN, bufferSize) { ctx, key, cb ->
            TelvoRoAppOpenAd.load(ctx, key, cb)
        }

    /** Take a ready Interstitial (null if none buffered → caller loads on demand). */
    @JvmStatic
    fun pollInterstitial(placementKey: String): TelvoRoInterstitialAd? =
        poll(placementKey)

    /** Take a ready Rewarded (null if none buffered → caller loads on demand). */
    @JvmStatic
    fun pollRewarded(placementKey: String): TelvoRoRewardedAd? =
        poll(placementKey)

    /** Take a ready App Open (null if none buffered → caller loads on demand). */
    @JvmStatic
    fun pollAppOpen(placementKey: String): TelvoRoAppOpenAd? =
        poll(placementKey)

    /** True if the placement has at least one ready ad buffered. */
    @JvmStatic
    fun isAdAvailable(placementKey: String): Boolean =
        (preloaders[placementKey]?.available() ?: 0) > 0

    /**
     * The key can be started again afterwards with new settings.
     */
    @JvmStatic
    fun stop(placementKey: String) {
        // The preloader is removed first, so a later start for the same key builds a fresh one.
        preloaders.remove(placementKey)?.stop()
    }

    /**
     * Each preloader is stopped before the map is emptied, so no running preloader is left without
     * a map entry.
     */
    @JvmStatic
    fun stopAll() {
        preloaders.values.forEach { it.stop() }
        preloaders.clear()
    }

    /**
     * The cast to the typed poll method's type yields null when the placement was started with
     * another format; the ad taken from the buffer is then discarded.
     */
    private inline fun <reified A : TelvoRoFullscreenAd> poll(placementKey: String): A? =
        preloaders[placementKey]?.poll()?.let { it as? A ?: run { it.discard(); null } }

    /**
     * Builds and registers a preloader that uses the given format-specific load function to fetch
     * each ad.
     */
    private fun <A : TelvoRoFullscreenAd> start(
        context: Context,
        placementKey: String,
        format: AdFormat,
        bufferSize: Int,
        load: (Context, String, AdLoadCallback<A>) -> Unit
    ) {
        // The first start for a key wins, and later calls cannot replace or restart the running
        // preloader.
        if (preloaders.containsKey(placementKey)) return
        // The application context is captured because the load closure runs long after this call
        // returns.
        val app = context.applicationContext
        // The TTL comes from the format. The buffer size is clamped, so 0 becomes 1 and 8 becomes
        // 5. destroy discards any ad the preloader drops, for example when it expires.
        val p = AdPreloader(
            scheduler = HandlerScheduler(),
            clock = Clock.SYSTEM,
            ttlMs = PreloadTtl.forFormat(format),
            loader = { out ->
                load(app, placementKey, object : AdLoadCallback<TelvoRoFullscreenAd> {
                    override fun onAdLoaded(ad: TelvoRoFullscreenAd) {
                        // The server expiry time travels with the ad, so the preloader can use it
                        // alongside the format TTL.
                        out(PreloadResult.Loaded(ad, ad.serverExpiresAtMs))
                    }

                    override fun onAdFailedToLoad(error: TelvoRoError) {
                        // The public error is copied into a core LoadError, keeping retryAfterMs
                        // so the backoff can honour it.
                        out(PreloadResult.Failed(LoadError(error.code, error.message, error.retryAfterMs)))
                    }
                })
            },
            bufferSize = bufferSize.coerceIn(1, 5),
            backoff = Backoff(),
            destroyAd = { it.discard() }
        )
        // Turns per-ad preloader events into per-placement Listener calls, reading the current
        // global listener at event time.
        p.listener = object : PreloadListener<TelvoRoFullscreenAd> {
            override fun onAdPreloaded(ad: TelvoRoFullscreenAd) {
                listener?.onAdPreloaded(placementKey)
            }

            override fun onAdExpired(ad: TelvoRoFullscreenAd) {
                listener?.onAdExpired(placementKey)
            }

            override fun onAdFailedToPreload(error: LoadError, nextRetryMs: Long?) {
                listener?.onAdFailedToPreload(
                    placementKey, TelvoRoError(error.code, error.message, error.retryAfterMs), nextRetryMs
                )
                // When no retry is scheduled the placement has stopped loading, so a warning is
                // written to logcat as well.
                if (nextRetryMs == null) {
                    LogcatLogger.log(
                        Logger.Level.WARN,
                        "preload $placementKey stopped: ${ErrorCode.name(error.code)} ${error.message}"
                    )
                }
            }
        }
        // The preloader is stored before start, so lookups made from callbacks that fire during
        // start can already find it.
        preloaders[placementKey] = p
        p.start()
    }
}
