/*
 * Carries per-request options such as age signals, a content ceiling, test devices and
 * personalisation flags. A Builder assembles it by replacing an immutable copy on each setter.
 * Setters return the builder for chaining, build returns the current value, and limitedAds joins
 * the two age flags.
 */
package com.telvoro.sdk.core

/**
 * Per-ad-request targeting hints.
 *
 * `childDirected` / `tagForUnderAgeOfConsent` are the age signals: when either
 * is set the request is marked **limited** ([limitedAds]).
 */
data class RequestConfig(
    val childDirected: Boolean = false,
    /** Per-request content ceiling. */
    val maxAdContentRating: ContentRating? = null,
    /** Test devices for this install, upper-cased by the builder. */
    val testDeviceIds: Set<String> = emptySet(),
    val forceTestMode: Boolean = false,
    /** Explicit personalisation consent; `null` when not given. */
    val personalisationConsent: Boolean? = null,
    /** Opt this install out of personalisation outright. */
    val personalisationOptedOut: Boolean = false,
    val inspectorEnabled: Boolean = false,
    /** Coerced onto the same age gate as [childDirected]. */
    val tagForUnderAgeOfConsent: Boolean = false,
) {
    /** True when the age gate is up. */
    val limitedAds: Boolean get() = childDirected || tagForUnderAgeOfConsent

    /** Sparse immutable builder. */
    class Builder(private var c: RequestConfig = RequestConfig()) {
        /**
         * Each setter swaps c for a copy, so a RequestConfig already returned by build is never
         * changed by later setter calls.
         */
        fun setChildDirected(v: Boolean) = apply { c = c.copy(childDirected = v) }
        fun setMaxAdContentRating(v: ContentRating?) = apply { c = c.copy(maxAdContentRating = v) }
        fun setTestDeviceIds(ids: Collection<String>) = apply {
            // IDs are upper-cased before they go into the set, so "abc" and "ABC" become one
            // entry. The call replaces any earlier set rather than adding to it.
            c = c.copy(testDeviceIds = ids.map { it.uppercase() }.toSet())
        }
        fun setForceTestMode(v: Boolean) = apply { c = c.copy(forceTestMode = v) }
        fun setPersonalisationConsent(v: Boolean?) = apply { c = c.copy(personalisationConsent = v) }
        fun setPersonalisationOptedOut(v: Boolean) = apply { c = c.copy(personalisationOptedOut = v) }
        fun setInspectorEnabled(v: Boolean) = apply { c = c.copy(inspectorEnabled = v) }
        fun setTagForUnderAgeOfConsent(v: Boolean) = apply { c = c.copy(tagForUnderAgeOfConsent = v) }
        fun build(): RequestConfig = c
    }
}
