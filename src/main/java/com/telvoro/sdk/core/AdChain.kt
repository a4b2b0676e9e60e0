/*
 * Loads one ad for a placement by first asking the ad server through AdEngine.loadAd and, when
 * that gives no fill or an error and mediation is allowed, fetching the placement's waterfall
 * through AdEngine.waterfall and running it with a WaterfallRunner over the per-network loaders.
 * Each outcome is mapped to a ChainResult for the caller's callback. The returned Cancellable
 * shares a flag with the async callbacks. Once the flag is set, pending server and waterfall
 * callbacks return silently, and a runner that has already started is cancelled through its
 * handle.
 */
package com.telvoro.sdk.core

/**
 * The full load decision tree: ask the ad server first; if it reports no-fill
 * or an error and mediation is on, fetch the placement's waterfall and run it.
 *
 * A [ChainResult.Paced] result ends the chain instead of falling through to
 * the waterfall.
 */
public class AdChain<T>(
    private val engine: AdEngine,
    private val loaders: Map<String, LineLoader<T>>,
    private val lineTimeoutMs: Long = 10_000L,
) {
    /**
     * Convenience overload that sends no extra request params.
     */
    public fun load(
        placementKey: String,
        format: AdFormat?,
        mediationEnabled: Boolean = true,
        callback: (ChainResult<T>) -> Unit,
    ): Cancellable = load(placementKey, format, mediationEnabled, emptyMap(), callback)

    /**
     * [extra] is merged into the ad request's params, but only its
     * [AdEngine.EXTRA_PARAMS] subset survives.
     */
    public fun load(
        placementKey: String,
        format: AdFormat?,
        mediationEnabled: Boolean,
        extra: Map<String, String>,
        callback: (ChainResult<T>) -> Unit,
    ): Cancellable {
        // Set only after the waterfall arrives, so a cancel before that point just raises the
        // flag.
        var inner: Cancellable? = null
        // Captured by the closures below and checked again at each async hop, because a cancel can
        // land between the server reply and the waterfall reply.
        var cancelled = false

        engine.loadAd(placementKey, format, extra) { result ->
            if (cancelled) return@loadAd
            // A fill or a pacing hold ends the chain at once; only NoFill and Error fall through
            // to mediation.
            when (result) {
                is AdResult.Filled -> callback(ChainResult.TelvoRo(result.ad))
                is AdResult.Paced -> callback(ChainResult.Paced(result.remainingMs))
                is AdResult.NoFill, is AdResult.Error -> {
                    // The server's error, if any, is passed on with the no-fill.
                    val err = result as? AdResult.Error
                    // With mediation off or no loaders registered, the result is NoFill with a
                    // null mediationAllowed, meaning the waterfall was never consulted.
                    if (!mediationEnabled || loaders.isEmpty()) {
                        callback(ChainResult.NoFill(err, null))
                        return@loadAd
                    }
                    engine.waterfall(placementKey) { waterfall ->
                        if (cancelled) return@waterfall
                        // A null waterfall, whether freshly fetched or cached, gives the same
                        // no-fill as disabled mediation.
                        if (waterfall == null) {
                            callback(ChainResult.NoFill(err, null))
                            return@waterfall
                        }
                        // A new runner is built for every run; its onStep logs each line attempt
                        // to the inspector under this placement.
                        inner = WaterfallRunner<T>(
                            scheduler = engine.main,
                            reporter = engine.reporter,
                            lineTimeoutMs = lineTimeoutMs,
                            logger = engine.logger,
                            clock = engine.clock,
                            onStep = { line, r, ms ->
                                engine.inspector.step(
                                    placementKey,
                                    InspectorStep(line.network, line.id, r, ms),
                                )
                            },
                        ).run(waterfall, loaders) { outcome ->
                            callback(
                                when (outcome) {
                                    is WaterfallOutcome.Filled -> ChainResult.Mediated(outcome.line, outcome.ad)
                                    is WaterfallOutcome.NoFill ->
                                        ChainResult.NoFill(err, outcome.mediationAllowed)
                                }
                            )
                        }
                    }
                }
            }
        }
        // Cancelling raises the flag first, then stops the runner if one was started.
        return Cancellable { cancelled = true; inner?.cancel() }
    }
}
