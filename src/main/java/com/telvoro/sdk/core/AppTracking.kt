/*
 * Validates and normalises attribution inputs: it pulls a click id out of an install referrer or a
 * URL query, checks pixel and event ids, and turns amounts and currency codes into canonical
 * strings. Both click extractors share queryValue and decode. Those URL-decode keys and values and
 * turn decoding failures into null, so bad input returns null instead of throwing.
 */
package com.telvoro.sdk.core

import java.math.BigDecimal
import java.net.URLDecoder
import java.util.Currency
import java.util.Locale

internal object AppTracking {
    const val DEFAULT_ENDPOINT = "https://api.sample-ads.example"

    const val CLICK_PARAM = "hz_click_id"

    const val CLICK_TTL_MS = 7_776_000_000L

    /**
     * Pixel ids are trimmed before matching, but isClickId does not trim, so a click id with
     * surrounding spaces fails.
     */
    private val PIXEL_ID = Regex("^hzp_[1-9]\\d{0,15}_[A-Za-z0-9_-]{12}$")
    private val UUID_RE = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )
    private val AMOUNT = Regex("^\\d{1,15}(\\.\\d{1,6})?$")

    fun isPixelId(s: String?): Boolean = s != null && PIXEL_ID.matches(s.trim())

    fun isClickId(s: String?): Boolean = s != null && UUID_RE.matches(s)

    fun clickIdFromReferrer(referrer: String?): String? {
        var r = referrer?.trim().orEmpty()
        if (r.isEmpty()) return null
        // The referrer may arrive fully URL-encoded.
        if ('=' !in r && r.contains("%3D", ignoreCase = true)) {
            // Only a referrer with no literal '=' is decoded up front, so an already-decoded
            // referrer is not decoded twice; 'hz_click_id%3D<uuid>' becomes 'hz_click_id=<uuid>'
            // before parsing.
            r = decode(r) ?: return null
        }
        // Valid ids are lowercased, so one UUID written in either case yields the same value.
        return queryValue(r, CLICK_PARAM)?.takeIf(::isClickId)?.lowercase()
    }

    fun clickIdFromUrl(url: String?): String? {
        val u = url?.trim().orEmpty()
        val q = u.indexOf('?')
        if (q < 0) return null
        // The fragment is cut off, so 'a?hz_click_id=x#top' reads x, not 'x#top'.
        val query = u.substring(q + 1).substringBefore('#')
        return queryValue(query, CLICK_PARAM)?.takeIf(::isClickId)?.lowercase()
    }

    /**
     * Returns the first pair whose decoded key equals name and skips pairs whose key fails to
     * decode. A key without '=' gives an empty value.
     */
    private fun queryValue(query: String, name: String): String? {
        for (pair in query.split('&')) {
            val i = pair.indexOf('=')
            val k = decode(if (i < 0) pair else pair.substring(0, i)) ?: continue
            if (k == name) {
                val v = if (i < 0) "" else pair.substring(i + 1)
                return decode(v)
            }
        }
        return null
    }

    private fun decode(s: String): String? = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (_: Exception) {
        null
    }

    fun toMicros(amount: String?): String? {
        val a = amount?.trim().orEmpty()
        if (!AMOUNT.matches(a)) return null
        // The regex allows at most six decimals, so shifting six places always gives an integer
        // and toBigIntegerExact cannot throw; '1.5' becomes '1500000'.
        return BigDecimal(a).movePointRight(6).toBigIntegerExact().toString()
    }

    fun toMicros(amount: Double): String? {
        if (amount.isNaN() || amount.isInfinite() || amount < 0) return null
        // toPlainString avoids exponent notation, so 2.50 becomes '2.5'. Values beyond 15 integer
        // digits or 6 decimals then fail the regex and return null.
        return toMicros(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString())
    }

    fun currency(code: String?): String? {
        val c = code?.trim()?.uppercase().orEmpty()
        // Only three ASCII letters pass, and Currency.getInstance rejects unknown codes.
        if (!c.matches(Regex("^[A-Z]{3}$"))) return null
        return try {
            Currency.getInstance(c).currencyCode
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    fun validEventId(id: String?): Boolean = id != null && id.trim().length in 1..200
}
