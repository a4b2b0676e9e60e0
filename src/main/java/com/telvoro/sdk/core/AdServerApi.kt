/*
 * Wraps an HTTP client to talk to the ad server and turns every response into a typed result
 * instead of throwing. Ad requests map onto AdResult, beacons and reward completions reduce to a
 * nullable value, waterfalls to a nullable parsed object, and report uploads to a retry decision.
 * Every URL starts from the slash-trimmed base, and each call catches IOException from the
 * transport.
 */
package com.telvoro.sdk.core

import java.io.IOException

/**
 * Client for the ad server API: ad requests, beacons, mediation waterfalls
 * and mediation reports.
 */
class AdServerApi(
    baseUrl: String,
    val http: HttpClient,
    private val logger: Logger = Logger.NONE,
) {
    /**
     * Trailing slashes are stripped so that appending paths such as /v1/ad never produces a double
     * slash.
     */
    val baseUrl: String = baseUrl.trimEnd('/')

    /**
     * Ask the server for an ad. Network and response failures are returned as
     * an [AdResult.Error].
     */
    fun requestAd(params: Map<String, String>): AdResult = requestAdTraced(params).first

    /**
     * [requestAd] plus the server's diagnostic trace, read from the
     * `x-hz-debug-trace` response header. The trace is null when the header is
     * absent or the request failed with a network error.
     */
    fun requestAdTraced(params: Map<String, String>): Pair<AdResult, String?> {
        val url = "$baseUrl/v1/ad?${Urls.query(params)}"
        val res = try {
            http.get(url)
        } catch (e: IOException) {
            // Only IOException is caught here; the synthetic ERROR_NETWORK code marks it, and
            // there is no trace because no response exists.
            return AdResult.Error(ERROR_NETWORK, e.message ?: "network error") to null
        }
        return parseAd(res) to res.headers["x-hz-debug-trace"]
    }

    /**
     * Only 204 and 200 take success paths; any other status becomes an Error whose code is the
     * HTTP status itself, e.g. 401 gives Error(401, message from the body).
     */
    private fun parseAd(res: HttpResponse): AdResult = when (res.status) {
        204 -> AdResult.NoFill
        200 -> try {
            AdResult.Filled(AdResponse.parse(res.body))
        } catch (e: RuntimeException) {
            logger.log(Logger.Level.WARN, "bad /v1/ad body: ${e.message}")
            AdResult.Error(ERROR_BAD_RESPONSE, "malformed ad response")
        }
        else -> AdResult.Error(res.status, errorMessage(res))
    }

    /**
     * Fires a beacon: `GET` of [url] with [extra] appended as query params.
     * Returns the `x-hz-outcome` response header on a 2xx response (`"ok"` when
     * the header is absent), or null on a non-2xx response or a network error.
     */
    fun beacon(url: String, extra: Map<String, String> = emptyMap()): String? = try {
        val res = http.get(Urls.append(url, extra))
        // Any 2xx counts, so a 204 without the header returns "ok".
        if (res.status in 200..299) res.headers["x-hz-outcome"] ?: "ok" else null
    } catch (e: IOException) {
        logger.log(Logger.Level.DEBUG, "beacon failed: ${e.message}")
        null
    }

    /**
     * Terminal `complete` beacon that also returns the server's reward decision.
     * Identical transport to [beacon] but, on 200, parses the JSON body into a
     * [RewardBeaconResult]. Returns null on any failure or a non-200. The
     * `uid`/`cd` params are appended here, truncated to 256 and 1024 chars.
     */
    fun rewardComplete(
        url: String,
        userId: String?,
        customData: String?,
        extra: Map<String, String> = emptyMap(),
    ): RewardBeaconResult? = try {
        // Insertion order puts uid and cd first; an extra entry with the same key replaces them.
        val params = LinkedHashMap<String, String?>().apply {
            put("uid", userId?.take(256))
            put("cd", customData?.take(1024))
            putAll(extra)
        }
        val res = http.get(Urls.append(url, params))
        // Exactly 200 is required, unlike beacon, because the reward decision is read from the
        // body.
        if (res.status != 200) {
            null
        } else {
            val o = Json.parseObject(res.body)
            RewardBeaconResult(
                outcome = o.str("outcome") ?: "unknown",
                ssv = o.str("ssv") ?: "none",
            )
        }
    } catch (e: IOException) {
        null
    } catch (e: RuntimeException) {
        // Parse failures are swallowed without logging, so callers see the same null as for a
        // network error.
        null
    }

    /**
     * Mediation waterfall fetch: `GET /v1/mediation/{key}`.
     * Returns null on a non-200 response, a network error or an unparseable body.
     */
    fun waterfall(placementKey: String, userKey: String?): Waterfall? {
        // The uk parameter is added only when a user key is given; both keys are URL-encoded, the
        // placement key as a path segment.
        val qs = userKey?.let { "?uk=${Urls.encode(it)}" }.orEmpty()
        val url = "$baseUrl/v1/mediation/${Urls.encode(placementKey)}$qs"
        return try {
            val res = http.get(url)
            if (res.status == 200) Waterfall.parse(res.body) else null
        } catch (e: IOException) {
            null
        } catch (e: RuntimeException) {
            logger.log(Logger.Level.WARN, "bad waterfall body: ${e.message}")
            null
        }
    }

    /** Result of a mediation report POST. */
    sealed class ReportOutcome {
        data class Accepted(val accepted: Int, val rejected: Int) : ReportOutcome()
        /** Non-retryable status — do not re-enqueue. */
        data class Rejected(val status: Int) : ReportOutcome()
        /** Network error, 5xx, or 429 — may be retried. */
        object Retry : ReportOutcome()
    }

    /**
     * POST a mediation report batch to `/v1/mediation/report`.
     */
    fun reportMediation(
        placementKey: String,
        reports: List<MediationLineReport>,
    ): ReportOutcome {
        // ecpmMicros is sent as a decimal string, while the other fields go in as they are.
        val arr = reports.map { r ->
            mapOf(
                "lineId" to r.lineId,
                "requests" to r.requests,
                "impressions" to r.impressions,
                "ecpmMicros" to r.ecpmMicros.toString(),
                "currency" to r.currency,
            )
        }
        val body = Json.stringify(mapOf("placementKey" to placementKey, "reports" to arr))
        return try {
            val res = http.postJson("$baseUrl/v1/mediation/report", body)
            when {
                res.status == 200 -> {
                    // A 200 whose body is not a JSON object still counts as accepted, with both
                    // counts defaulting to 0, so it is never retried.
                    val o = try {
                        Json.parseObject(res.body)
                    } catch (e: RuntimeException) {
                        emptyMap()
                    }
                    ReportOutcome.Accepted(o.int("accepted") ?: 0, o.int("rejected") ?: 0)
                }
                // The remaining statuses, including 4xx and any non-200 2xx such as 204, become
                // Rejected.
                res.status == 429 || res.status >= 500 -> ReportOutcome.Retry
                else -> ReportOutcome.Rejected(res.status)
            }
        } catch (e: IOException) {
            ReportOutcome.Retry
        }
    }

    /**
     * Prefers the server's "error" field; an unparseable body or one without that field falls back
     * to text such as "http 503".
     */
    private fun errorMessage(res: HttpResponse): String = try {
        Json.parseObject(res.body).str("error") ?: "http ${res.status}"
    } catch (e: RuntimeException) {
        "http ${res.status}"
    }

    companion object {
        /** Synthetic error codes for failures that have no HTTP status. */
        const val ERROR_NETWORK = -1
        /**
         * Negative values cannot collide with HTTP status codes, so Error.code alone separates
         * transport and parse failures from server statuses.
         */
        const val ERROR_BAD_RESPONSE = -2
    }
}
