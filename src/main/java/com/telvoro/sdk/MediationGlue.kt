/*
 * Turns each registered mediation adapter that supports a format into a line loader, so the core
 * ad chain can request an ad from any network through one interface. Each adapter's load callback
 * becomes a Loaded or Failed line result, and discard destroys the ad it is given. loadFullscreen
 * builds the full-screen loaders against the application context and hands them to a new AdChain,
 * which runs the waterfall and reports through the caller's callback.
 */
package com.telvoro.sdk

import android.content.Context
import com.telvoro.sdk.core.AdChain
import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.Cancellable
import com.telvoro.sdk.core.ChainResult
import com.telvoro.sdk.core.LineLoader
import com.telvoro.sdk.core.LineResult
import com.telvoro.sdk.core.MediationLine
import com.telvoro.sdk.mediation.MediatedAdEvents
import com.telvoro.sdk.mediation.MediatedBanner
import com.telvoro.sdk.mediation.MediatedFullscreenAd
import com.telvoro.sdk.mediation.MediationLoadCallback

/** Adapts the mediation chain to Android: maps each registered adapter into a [LineLoader]. */
internal object MediationGlue {

    /**
     * The result keeps the adapter map's keys. Adapters whose supports check fails for this format
     * are left out entirely.
     */
    fun fullscreenLoaders(context: Context, format: AdFormat): Map<String, LineLoader<MediatedFullscreenAd>> {
        // Settings are fetched once, when the loaders are built, rather than on each load.
        val settings = TelvoRo.mediationSettings()
        return TelvoRo.adapters()
            .filterValues { it.supports(format) }
            .mapValues { (_, adapter) ->
                object : LineLoader<MediatedFullscreenAd> {
                    override fun load(line: MediationLine, done: (LineResult<MediatedFullscreenAd>) -> Unit) {
                        // Only the line's network unit ID reaches the adapter. A failure carries
                        // the adapter's own message through to the chain unchanged.
                        adapter.loadFullscreen(context, line.networkUnitId, format, settings, object : MediationLoadCallback<MediatedFullscreenAd> {
                            override fun onLoaded(ad: MediatedFullscreenAd) = done(LineResult.Loaded(ad))
                            override fun onFailed(message: String) = done(LineResult.Failed(message))
                        })
                    }
                    override fun discard(ad: MediatedFullscreenAd) = ad.destroy()
                }
            }
    }

    fun bannerLoaders(
        context: Context,
        format: AdFormat,
        eventsFor: (MediationLine) -> MediatedAdEvents,
    ): Map<String, LineLoader<MediatedBanner>> {
        // Like the full-screen path, settings are fetched once for all banner loaders built here.
        val settings = TelvoRo.mediationSettings()
        return TelvoRo.adapters()
            .filterValues { it.supports(format) }
            .mapValues { (_, adapter) ->
                object : LineLoader<MediatedBanner> {
                    override fun load(line: MediationLine, done: (LineResult<MediatedBanner>) -> Unit) {
                        // eventsFor is called on every load, so each line's banner gets the event
                        // receiver chosen for that line.
                        adapter.loadBanner(context, line.networkUnitId, format, settings, eventsFor(line), object : MediationLoadCallback<MediatedBanner> {
                            override fun onLoaded(ad: MediatedBanner) = done(LineResult.Loaded(ad))
                            override fun onFailed(message: String) = done(LineResult.Failed(message))
                        })
                    }
                    override fun discard(ad: MediatedBanner) = ad.destroy()
                }
            }
    }

    /** Run the ordered waterfall for a full-screen format. Returns null if the engine isn't ready. */
    fun loadFullscreen(
        context: Context,
        placementKey: String,
        format: AdFormat,
        mediationEnabled: Boolean,
        callback: (ChainResult<MediatedFullscreenAd>) -> Unit,
    ): Cancellable? {
        // A missing engine means no loaders are built, and the callback is never invoked from
        // here.
        val engine = TelvoRo.engine ?: return null
        // Passing the application context means the loaders do not capture the caller's own
        // context.
        val loaders = fullscreenLoaders(context.applicationContext, format)
        return AdChain(engine, loaders).load(placementKey, format, mediationEnabled, callback)
    }
}
