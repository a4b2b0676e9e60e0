/*
 * Runs the platform-free ad flow. loadAd checks pacing, builds request params and calls the server
 * on the io executor, optionally records a debug trace, and posts the result through main.
 * waterfall keeps a per-placement cache with fetch timestamps, and beacons and completeReward fire
 * their tracking calls on io. State is shared across threads: the pacer backed by store, the
 * lock-guarded waterfall cache, and a volatile config that io work reads. Every callback is
 * delivered through main.post, including the early exits.
 */
package com.telvoro.sdk.core

/**
 * The shared ad-loading core, with no platform UI in it: ad requests, pacing,
 * waterfall caching, impression beacons and reward completion.
 */
public class AdEngine(
    public val api: AdServerApi,
    /** Runs blocking network work off the main thread. */
    private val io: (Runnable) -> Unit,
    public val main: Scheduler,
    store: KeyValueStore,
    private val device: DeviceInfo,
    private val userKeyProvider: () -> UserKey,
    public val consent: ConsentManager,
    public val clock: Clock = Clock.SYSTEM,
    @Volatile public var config: RequestConfig = RequestConfig(),
    public val logger: Logger = Logger.NONE,
    private val waterfallTtlMs: Long = 300_000,
) {
    /**
     * A null waterfall is cached too, so a placement without one is not fetched again until the
     * TTL runs out.
     */
    private data class CachedWaterfall(val waterfall: Waterfall?, val atMs: Long)

    /**
     * Pacing state lives in store, so it outlasts this engine instance.
     */
    public val pacer: InterstitialPacer = InterstitialPacer(store, clock)
    public val inspector: DebugInspector =
        DebugInspector(api.http, api.baseUrl, clock, logger)
    /**
     * Mediation rows are sent through api on the io executor.
     */
    public val reporter: MediationReporter =
        MediationReporter(
            send = { pk, rows -> api.reportMediation(pk, rows) },
            executor = io,
            clock = clock,
        )

    /**
     * Read on the caller's thread and written on the io worker; every access goes through
     * synchronized(waterfalls).
     */
    private val waterfalls = HashMap<String, CachedWaterfall>()

    /** See [TestDevices]. */
    public val isTestMode: Boolean
        get() = TestDevices.isTestDevice(config, device.deviceHash)

    /**
     * Read fresh on every call, so a changed user key applies to the next request.
     */
    public fun userKey(): UserKey = userKeyProvider()

    public fun requestParams(placementKey: String, format: AdFormat?): Map<String, String> =
        AdRequestBuilder.params(placementKey, format, device, userKey(), config, consent.signals())

    /**
     * The ad-server call. For paced formats ([AdFormat.isPaced]) a running
     * pacing interval resolves to [AdResult.Paced] without a request.
     */
    public fun loadAd(
        placementKey: String,
        format: AdFormat?,
        callback: (AdResult) -> Unit,
    ): Unit = loadAd(placementKey, format, emptyMap(), callback)

    /**
     * [extra] is merged into the params, subset-only: a key that isn't in
     * [EXTRA_PARAMS] is dropped rather than sent.
     */
    public fun loadAd(
        placementKey: String,
        format: AdFormat?,
        extra: Map<String, String>,
        callback: (AdResult) -> Unit,
    ) {
        // Only paced formats are checked; a null format skips pacing entirely.
        if (format != null && format.isPaced) {
            val left = pacer.remainingMs(placementKey)
            if (left > 0) {
                // Posted rather than called inline, so even this no-request path reaches the
                // callback through main.
                main.post { callback(AdResult.Paced(left)) }
                return
            }
        }
        io {
            val t0 = clock.nowMs()
            // Params are built on the io worker. Only allowed extras are merged, for example extra
            // {cw=1, x=2} adds just cw=1, and because the right side of + wins, an extra key
            // replaces an engine param of the same name.
            val params = if (extra.isEmpty()) {
                requestParams(placementKey, format)
            } else {
                requestParams(placementKey, format) + extra.filterKeys { it in EXTRA_PARAMS }
            }
            // The request runs on the io worker; only the callback hops to main.
            // A runtime exception becomes an error result instead of escaping
            // the io executor.
            val (result, trace) = try {
                // Only RuntimeException is caught; it becomes ERROR_BAD_RESPONSE with no trace.
                api.requestAdTraced(params)
            } catch (e: RuntimeException) {
                AdResult.Error(AdServerApi.ERROR_BAD_RESPONSE, e.message ?: "error") to null
            }
            // Latency and result name are recorded only when the inspector is active. The name is
            // the lowercased class simple name, for example Filled gives "filled".
            if (DebugInspector.active(config, device.deviceHash)) {
                val e = InspectorEntry(
                    placementKey, t0, params, clock.nowMs() - t0, result::class.java.simpleName.lowercase(), trace,
                )
                inspector.record(e)
                inspector.fetchTrace(e)
            }
            // Pacing takes its interval from the server's figure.
            if (result is AdResult.Filled) {
                // Every fill refreshes the placement's minimum interval from the ad.
                pacer.setServerMinInterval(placementKey, result.ad.interstitialMinIntervalS)
                // A format mismatch is only logged; the ad is still delivered.
                if (result.ad.format != null && format != null && result.ad.format != format) {
                    logger.log(
                        Logger.Level.WARN,
                        "placement $placementKey is ${result.ad.formatWire}, requested ${format.wire}",
                    )
                }
            }
            main.post { callback(result) }
        }
    }

    /** The placement's waterfall, cached per placement for [waterfallTtlMs]. */
    public fun waterfall(placementKey: String, callback: (Waterfall?) -> Unit) {
        val now = clock.nowMs()
        val cached = synchronized(waterfalls) { waterfalls[placementKey] }
        // The TTL is strict. With 300000 ms, an entry cached at 1000 is reused at 300999 but
        // refetched at 301000.
        if (cached != null && now - cached.atMs < waterfallTtlMs) {
            main.post { callback(cached.waterfall) }
            return
        }
        io {
            val w = api.waterfall(placementKey, userKey().value)
            // The timestamp is taken after the fetch completes, not when it started.
            synchronized(waterfalls) { waterfalls[placementKey] = CachedWaterfall(w, clock.nowMs()) }
            main.post { callback(w) }
        }
    }

    /** Impression beacons for [ad], fired on the io worker; [onPaid] is passed along. */
    public fun beacons(ad: AdResponse, onPaid: ((AdValue) -> Unit)? = null): ImpressionBeacons =
        ImpressionBeacons(ad, { url, extra -> io { api.beacon(url, extra) } }, isTestMode, onPaid)

    /**
     * Claims the reward and — only if [AdResponse.tracking]'s reward_complete
     * URL is present — fires it with the caller's own user id/custom data.
     * Otherwise the callback gets null.
     */
    public fun completeReward(
        ad: AdResponse,
        beacons: ImpressionBeacons,
        userId: String?,
        customData: String?,
        callback: (RewardBeaconResult?) -> Unit,
    ) {
        val url = ad.tracking.rewardComplete
        // claimReward runs only when the URL exists, so a missing URL never uses up the claim; a
        // failed claim also yields null.
        if (url == null || !beacons.claimReward()) {
            main.post { callback(null) }
            return
        }
        io {
            // In test mode the reward call carries test=1.
            val r = api.rewardComplete(
                url, userId, customData,
                if (isTestMode) mapOf("test" to "1") else emptyMap(),
            )
            main.post { callback(r) }
        }
    }

    /** Start counting from what actually appeared, not from the request. */
    public fun onFullscreenShown(placementKey: String, format: AdFormat?) {
        // A null format is treated as paced, so the show is recorded.
        if (format == null || format.isPaced) pacer.recordShown(placementKey)
    }

    /**
     * EXTRA_PARAMS is the allow-list that loadAd filters extra through.
     */
    public companion object {
        /** The request params a caller may set beyond the engine's own. */
        public val EXTRA_PARAMS: Set<String> = setOf("cw")
    }
}
