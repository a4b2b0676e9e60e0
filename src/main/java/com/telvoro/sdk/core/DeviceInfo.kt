package com.telvoro.sdk.core

/**
 * Device + app metadata. Pure — built on the Android side from the app version / system properties.
 */
data class DeviceInfo(
    val bundle: String,
    val os: String = "android",
    val osVersion: String? = null,
    /** Phone capability tier, or null when not reported. */
    val tier: String? = null,
    /** Installed RAM in gigabytes, or null when not reported. */
    val memoryGb: Double? = null,
    /** The stable device id the app supplied, or null if absent. */
    val deviceHash: String? = null,
)
