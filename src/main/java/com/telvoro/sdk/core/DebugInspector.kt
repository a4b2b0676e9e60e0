/*
 * Keeps a bounded, newest-first log of ad requests and turns it into readable lines and a JSON
 * report. Callers record an entry per request, then append mediation steps by placement key.
 * fetchTrace stores the server trace on the entry itself, outside the list lock, and summary and
 * report read it from there, so server lines appear only after a successful fetch.
 */
package com.telvoro.sdk.core

import java.io.IOException

/**
 * Headless Ad Inspector logic with no Android dependency, so the aggregation, summary, report and
 * enable-gate are unit-testable.
 *
 * The inspector enables only for a device the app passed in [RequestConfig.testDeviceIds].
 * [deviceIdForDashboard] gives the id a developer registers in the TelvoRo dashboard (Test devices)
 * to receive the server trace ([fetchTrace]).
 */
class DebugInspector(
    private val http: HttpClient,
    private val baseUrl: String,
    private val clock: Clock,
    private val logger: Logger = Logger.NONE,
) {
    /**
     * Index 0 is the latest entry; every access takes this list's monitor, and getAll returns a
     * copy so callers never iterate the live list.
     */
    private val entries = ArrayList<InspectorEntry>() // newest first
    private val MAX = 50

    /** All captured entries, newest first. */
    fun getAll(): List<InspectorEntry> = synchronized(entries) { entries.toList() }

    /**
     * Inserts at the front and trims from the tail, so with 50 entries held, adding one more drops
     * the oldest and the size stays 50.
     */
    fun record(e: InspectorEntry) {
        synchronized(entries) {
            entries.add(0, e)
            while (entries.size > MAX) entries.removeAt(entries.size - 1)
        }
    }

    /** Append one mediation-waterfall step to the entry for [placementKey] (no-op if absent). */
    fun step(placementKey: String, s: InspectorStep) = synchronized(entries) {
        // Because the list is newest first, the step lands on the latest entry with that key;
        // older entries sharing the key are left alone.
        entries.firstOrNull { it.placementKey == placementKey }?.steps?.add(s)
        Unit
    }

    /** Fetch + cache the server explainability trace for an entry; null if unavailable. */
    fun fetchTrace(e: InspectorEntry): Map<String, Any?>? {
        val h = e.traceHeader ?: return null
        // The header is split at its first dot: for a header "abc.xyz" the request goes to
        // /v1/debug/trace/abc?t=xyz with the tail URL-encoded; a missing dot, or one at index 0,
        // returns null.
        val dot = h.indexOf('.')
        if (dot <= 0) return null
        return try {
            val res = http.get("${baseUrl.trimEnd('/')}/v1/debug/trace/${h.substring(0, dot)}?t=${Urls.encode(h.substring(dot + 1))}")
            // Only a 200 response is parsed and cached on the entry; any other status returns null
            // and leaves an earlier cached trace untouched.
            if (res.status == 200) Json.parseObject(res.body).also { e.serverTrace = it } else null
        } catch (e2: IOException) {
            // I/O failures are logged at debug level, while runtime exceptions return null with no
            // log.
            logger.log(Logger.Level.DEBUG, "trace fetch failed: ${e2.message}"); null
        } catch (e2: RuntimeException) { null }
    }

    /** Plain-English summary lines for one entry (the panel's readable view). */
    fun summary(e: InspectorEntry): List<String> {
        val out = ArrayList<String>()
        // The whole-request line comes first, then one line per client mediation step in recorded
        // order.
        out += "${e.placementKey}: ${e.result} in ${e.ms} ms"
        for (s in e.steps) out += "${s.network} (line ${s.lineId}): ${s.result} in ${s.ms} ms"
        val t = e.serverTrace
        if (t == null) { out += NO_TRACE; return out }
        (t["steps"] as? List<*>)?.forEach { st ->
            val m = st as? Map<*, *> ?: return@forEach
            // Non-map steps are skipped; a step with ok true, step "auction" and ms 12 reads "ok
            // auction 12 ms", and one without ms drops the suffix.
            out += "${if (m["ok"] == true) "ok" else "x"} ${m["step"]}${m["ms"]?.let { " $it ms" } ?: ""}"
        }
        (t["winner"] as? Map<*, *>)?.let { out += "Winner: ${it["source"]} creative ${it["creativeId"]}" }
        (t["noFillReason"] as? String)?.let { out += "Why no fill: ${NO_FILL[it] ?: it}" }
        return out
    }

    /** All entries as a shareable, support-ready JSON report (user-key excluded). */
    fun report(): String = Json.stringify(
        mapOf(
            "tool" to "TelvoRo Ad Inspector (Android)",
            "at" to clock.nowMs(),
            "requests" to getAll().map { e ->
                mapOf(
                    "placement" to e.placementKey,
                    "params" to e.params.filterKeys { it != "uk" }, // never export the user-key
                    "ms" to e.ms,
                    "result" to e.result,
                    "steps" to e.steps.map { mapOf("network" to it.network, "lineId" to it.lineId, "result" to it.result, "ms" to it.ms) },
                    "server" to e.serverTrace,
                    "summary" to summary(e),
                )
            },
        )
    )

    companion object {
        const val NO_TRACE =
            "Server trace unavailable: register this device in the TelvoRo dashboard (Settings > Test devices)."

        /** Readable explanations for the known no-fill reasons. */
        val NO_FILL = mapOf(
            "inactive" to "The placement or its property is not active/approved yet.",
            "fraud_blocked" to "The request was blocked by traffic-quality rules (too many requests or a datacenter network).",
            "interstitial_paced" to "Interstitial pacing: this user saw an interstitial too recently.",
            "property_daily_cap" to "This new property reached its daily earnings cap; ads resume tomorrow.",
            "no_campaigns" to "No local campaign targets this placement right now.",
            "all_filtered" to "Campaigns exist, but every creative was filtered (strictness, format, rating, targeting or your blocks).",
            "freq_capped" to "Every eligible campaign reached its frequency cap for this user.",
            "budget_paced" to "Eligible campaigns are pacing their budget; try again later in the day.",
            "below_floor" to "Eligible campaigns bid below this placement's floor price.",
            "rtb_no_bid" to "No RTB partner bid on this request.",
            "rtb_below_floor" to "The RTB bid was below the floor price.",
            "rtb_filtered" to "The RTB bid was removed by the halal filter or your blocks.",
            "no_eligible_ad" to "No eligible ad for this request.",
            "error" to "The ad server had an error; this is not your fault.",
        )

        // False when the flag is off or the hash is null; otherwise the hash is uppercased before
        // lookup, so ids in testDeviceIds only match if stored in uppercase.
        fun active(config: RequestConfig, deviceHash: String?): Boolean =
            config.inspectorEnabled && deviceHash != null && config.testDeviceIds.contains(deviceHash.uppercase())

        fun deviceIdForDashboard(userKey: UserKey): String = userKey.value
    }
}
