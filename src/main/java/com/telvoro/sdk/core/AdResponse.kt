/*
 * Turns a JSON ad response body into an immutable AdResponse, filling defaults for optional fields
 * and throwing for bodies that lack required ones. parse reads the top-level object once, builds
 * the creative, viewability rule, tracking, reward, experiment, labels and paid value from its
 * nested blocks, and returns them in one constructor call. The expiresAt string goes through
 * parseIsoMillis to become epoch millis, which isExpired later compares against a clock value the
 * caller passes in. The only shared state is the constant ISO pattern.
 */
package com.telvoro.sdk.core

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Typed model of a decisioning ad response:
 *   - [creative] the rendered creative (assetUrl/title/body/cta)
 *   - [viewability] the rule this render should obey
 *   - [tracking] the beacon URLs
 *   - [reward] the placement's reward config (null when none)
 *   - [experiment] which experiment arm the device was assigned (null unless
 *     the user is in one)
 *
 * Parsed directly off the wire object (camelCase keys).
 */
data class AdResponse(
    val id: String,
    val placement: String,
    /** Parsed format; null when the wire value isn't a known format. Use [formatWire] for the raw value. */
    val format: AdFormat?,
    /** The wire format string as received. */
    val formatWire: String,
    val source: String,
    val creative: Creative,
    /** When to rotate, in seconds. Null when absent or <= 0. */
    val refreshSeconds: Int?,
    /** The viewability rule to measure + fire `viewable` with. */
    val viewability: ViewabilityRule,
    val tracking: Tracking,
    /** Reward config for rewarded placements; null otherwise. */
    val reward: RewardInfo?,
    /** Which experiment arm this device was assigned; null when not in one. */
    val experiment: ExperimentInfo?,
    /** Epoch millis after which the ad is stale. Null = no expiry signal. */
    val expiresAtMs: Long?,
    /** Server-side minimum seconds between interstitials. Null = no server cap signal. */
    val interstitialMinIntervalS: Int?,
    /** Whether this placement's creative may render unmuted. */
    val audioAllowed: Boolean,
    /** True when this response is the server-side test ad. */
    val test: Boolean,
    /** Label for the ad badge, from the response `labels` block. Defaults to "Ad" when absent or blank. */
    val adLabel: String = "Ad",
    /** Label for test ads. Defaults to "Test Ad" when absent or blank. */
    val testAdLabel: String = "Test Ad",
    /** Accessibility label for the ad close button. Defaults to "Close ad" when absent or blank. */
    val closeLabel: String = "Close ad",
    /** Declared paid value of this impression, built from the response `paid` block. */
    val paid: AdValue? = null,
) {
    /**
     * True when [nowMs] (epoch millis) is at or past [expiresAtMs].
     * A null [expiresAtMs] is never expired.
     */
    fun isExpired(nowMs: Long): Boolean =
        expiresAtMs != null && nowMs >= expiresAtMs

    companion object {
        /**
         * Parse the response body. Throws `ParseException` when the
         * creative/tracking/format/id fields or the impression/viewable
         * tracking URLs are missing.
         */
        fun parse(body: String): AdResponse {
            val o = Json.parseObject(body)
            // The creative and tracking blocks are checked before anything is built, so these fail
            // first.
            val c = o.obj("creative") ?: throw Json.ParseException("missing creative")
            val t = o.obj("tracking") ?: throw Json.ParseException("missing tracking")
            // Viewability is optional; a null here selects a default rule further down.
            val v = o.obj("viewability")
            // fmt is used three times: as the creative's format when it has none of its own, as
            // the typed format and as formatWire.
            val fmt = o.str("format") ?: throw Json.ParseException("missing format")

            val creative = Creative(
                id = c.long("id") ?: 0,
                format = c.str("format") ?: fmt,
                assetUrl = c.str("assetUrl"),
                title = c.str("title"),
                body = c.str("body"),
                cta = c.str("cta"),
                adomain = c.str("adomain"),
                // Anything other than "contain" falls back to "cover".
                imageFit = if (c.str("imageFit") == "contain") "contain" else "cover",
                imageBg = c.str("imageBg"),
            )

            // Prefer the server viewability rule; fall back to the video/display
            // default when it's omitted.
            val viewability = if (v != null) {
                // These defaults apply only when the block is present but a field is missing, e.g.
                // {"minVisiblePct":70} yields a rule of 70 and 1000.
                val pct = v.int("minVisiblePct") ?: 50
                val dur = v.long("minDurationMs") ?: 1000L
                ViewabilityRule(pct, dur)
            } else {
                // Only when the whole block is absent does the rule depend on the creative being
                // video.
                if (creative.isVideo) ViewabilityRule.VIDEO else ViewabilityRule.DISPLAY
            }

            // Reward, experiment and labels are all optional blocks; each one that is absent
            // leaves its field null or at its default.
            val r = o.obj("reward")
            val e = o.obj("experiment")
            val lb = o.obj("labels")
            // The checks throw in this order: creative, tracking, format, then id, then the
            // impression and viewable URLs. The test and source values are read a second time for
            // paid, using the same defaults as the fields above.
            return AdResponse(
                id = o.str("id") ?: throw Json.ParseException("missing id"),
                placement = o.str("placement") ?: "",
                format = AdFormat.fromWire(fmt),
                formatWire = fmt,
                source = o.str("source") ?: "local",
                creative = creative,
                refreshSeconds = o.int("refreshSeconds")?.takeIf { it > 0 },
                viewability = viewability,
                // A response without the impression and viewable URLs is
                // malformed → reject.
                tracking = Tracking(
                    impression = t.str("impression")
                        ?: throw Json.ParseException("missing tracking.impression"),
                    viewable = t.str("viewable")
                        ?: throw Json.ParseException("missing tracking.viewable"),
                    click = t.str("click"),
                    rewardComplete = t.str("rewardComplete"),
                ),
                reward = r?.let {
                    // amount stays null when absent, while ssv is false when absent.
                    RewardInfo(it.str("type"), it.long("amount"), it.bool("ssv") ?: false)
                },
                experiment = e?.let {
                    // A present experiment block with no fields gives id 0 and an empty variant.
                    ExperimentInfo(it.long("id") ?: 0, it.str("variant") ?: "")
                },
                expiresAtMs = o.str("expiresAt")?.let { parseIsoMillis(it) },
                interstitialMinIntervalS = o.int("interstitialMinIntervalS"),
                audioAllowed = o.bool("audioAllowed") ?: false,
                test = o.bool("test") ?: false,
                adLabel = lb?.str("ad")?.takeIf { it.isNotBlank() } ?: "Ad",
                testAdLabel = lb?.str("testAd")?.takeIf { it.isNotBlank() } ?: "Test Ad",
                closeLabel = lb?.str("close")?.takeIf { it.isNotBlank() } ?: "Close ad",
                paid = AdValue.fromServer(o.obj("paid"), test = o.bool("test") ?: false, source = o.str("source") ?: "local"),
            )
        }

        // ISO-8601 (with optional fraction and either `Z` or `±HH:MM`), parsed manually.
        // Computed in UTC so a missing time-zone never shifts the result.
        private val ISO = Regex(
            """(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})?"""
        )

        /**
         * Returns null unless the whole trimmed string matches ISO; wall time is taken as UTC,
         * then any offset is removed.
         */
        fun parseIsoMillis(s: String): Long? {
            val m = ISO.matchEntire(s.trim()) ?: return null
            val (year, mo, day, h, mi, sec) = m.destructured
            val frac = m.groupValues[7]
            val tz = m.groupValues[8]
            // The Calendar is fixed to UTC so the device zone never shifts the fields set below.
            val utc = Calendar.getInstance(
                TimeZone.getTimeZone("UTC"), Locale.US
            )
            // clear() zeroes every field, including milliseconds, so nothing from the current time
            // leaks into the result.
            utc.clear()
            // Calendar months are zero-based, hence the minus one.
            utc.set(year.toInt(), mo.toInt() - 1, day.toInt(), h.toInt(), mi.toInt(), sec.toInt())
            // The fraction is padded or cut to three digits, so ".5" adds 500 ms, ".123456" adds
            // 123, and no fraction adds 0.
            var millis = utc.timeInMillis + (frac.padEnd(3, '0').take(3).toIntOrNull() ?: 0)
            // No offset, or "Z", leaves the UTC value unchanged.
            if (tz.isNotEmpty() && tz != "Z") {
                val sign = if (tz[0] == '-') -1 else 1
                // The pattern allows an optional colon, so "+05:30" and "+0530" both give "0530".
                val digits = tz.substring(1).replace(":", "")
                // For "0530", offMin is 5 * 60 + 30 = 330, so the subtraction below removes
                // 19,800,000 ms.
                val offMin = digits.take(2).toInt() * 60 + (digits.drop(2).toIntOrNull() ?: 0)
                // An offset of +05:30 means the wall time is 5:30 AHEAD of UTC,
                // so the instant is earlier in real time by that many minutes.
                millis -= sign * offMin * 60_000L
            }
            return millis
        }
    }
}
