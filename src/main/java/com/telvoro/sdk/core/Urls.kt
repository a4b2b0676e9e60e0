/*
 * Builds percent-encoded query strings and appends them to URLs. append drops null values, splits
 * off any fragment, picks '?' or '&' depending on whether the base already has a query, then
 * rejoins base, encoded query and fragment in that order.
 */
package com.telvoro.sdk.core

import java.net.URLEncoder

/** URL encode & query string helpers. */
internal object Urls {

    /** `URLEncoder` is form-encoding (space -> '+'); we need '%20'. */
    fun encode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Build a `k=v&k2=v2` query, percent-encoding keys and values. */
    fun query(params: Map<String, String>): String =
        params.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }

    /** Append query params, skipping null values. Preserves any URL fragment. */
    fun append(url: String, params: Map<String, String?>): String {
        // Null-valued params are dropped entirely rather than sent as empty values.
        val nonNull = params.filterValues { it != null }.mapValues { it.value!! }
        if (nonNull.isEmpty()) return url
        // A "#fragment" must stay at the very end: strip it, append the query,
        // then restore it.
        val hash = url.indexOf('#')
        val base = if (hash >= 0) url.substring(0, hash) else url
        val fragment = if (hash >= 0) url.substring(hash) else ""
        // Example: base "a?x=1" gets "&" appended, while plain "a" gets "?".
        val sep = if (base.contains('?')) "&" else "?"
        return base + sep + query(nonNull) + fragment
    }
}
