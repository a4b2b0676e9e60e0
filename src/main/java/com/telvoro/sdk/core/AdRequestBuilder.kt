/*
 * Assembles one ad request's query parameters as a string map. It draws from placement, device,
 * user key, consent and request config, and adds optional keys only when their source value is
 * present or enabled. buildMap keeps insertion order, and a key set again by a later put takes the
 * later value.
 */
package com.telvoro.sdk.core

import java.util.Locale

/**
 * Pure builder for the ad request params, given the current placement/format, device traits
 * ([DeviceInfo]), this process's [UserKey], the runtime [RequestConfig], and consent [ConsentSignals].
 * `childDirected` → `coppa=1`; `tagForUnderAgeOfConsent` → `tfua=1`; `maxAdContentRating` →
 * `max_rating=<enum name>` — each omitted when unset. A matching test device → `test=1`, an active
 * debug inspector → `debug=1`. Personalisation params follow the consent params; `sv` carries
 * [SDK_VERSION] on every request.
 */
object AdRequestBuilder {
    /** SDK version sent as `sv`. */
    const val SDK_VERSION = "android-0.2.0"

    fun params(
        placementKey: String,
        format: AdFormat?,
        device: DeviceInfo,
        userKey: UserKey,
        config: RequestConfig,
        consent: ConsentSignals,
    ): Map<String, String> = buildMap {
        put("key", placementKey)
        format?.let { put("fmt", it.wire) }
        put("bundle", device.bundle)
        put("os", device.os)
        device.tier?.let { put("tier", it) }
        // Locale.US keeps a dot as the decimal separator whatever the device locale, e.g. 2.94 GB
        // becomes "2.9".
        device.memoryGb?.let { put("dmem", "%.1f".format(Locale.US, it)) }
        put("uk", userKey.value)
        // Consent keys come before the coppa, tfua and rating flags, so any of those keys set
        // later replaces a consent value with the same name.
        putAll(consent.toParams())
        if (config.childDirected) put("coppa", "1")
        if (config.tagForUnderAgeOfConsent) put("tfua", "1")
        config.maxAdContentRating?.let { put("max_rating", it.name) }
        // The test and debug flags are both decided from the config together with the device hash.
        if (TestDevices.isTestDevice(config, device.deviceHash)) put("test", "1")
        putAll(Personalisation.params(config))
        if (DebugInspector.active(config, device.deviceHash)) put("debug", "1")
        put("sv", SDK_VERSION)
    }
}
