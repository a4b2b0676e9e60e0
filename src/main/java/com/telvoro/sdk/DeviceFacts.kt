/*
 * Reads device facts: total RAM, a RAM tier and a test-device hash of ANDROID_ID. Each read
 * catches platform exceptions and returns null instead.
 */
package com.telvoro.sdk

import android.app.ActivityManager
import android.content.Context
import android.provider.Settings
import com.telvoro.sdk.core.TestDevices

/** Device-fact helpers. */
internal object DeviceFacts {

    /** Total RAM in GiB (1024^3), or null when the platform refuses to report. */
    fun memoryGb(context: Context): Double? = try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Converts bytes to GiB, for example 4294967296 bytes gives 4.0.
        mi.totalMem / (1024.0 * 1024.0 * 1024.0)
    } catch (e: Exception) {
        null
    }

    /** RAM tier from a GiB figure the SDK already measured: <2.5 low, <5 mid, else high. */
    fun tier(memGb: Double?): String? = memGb?.let {
        // Each boundary belongs to the tier above it, so exactly 2.5 is mid and exactly 5.0 is
        // high; a null input stays null.
        when {
            it < 2.5 -> "low"
            it < 5.0 -> "mid"
            else -> "high"
        }
    }

    /** Test-device hash of ANDROID_ID, or null when it is unavailable. */
    fun testDeviceHash(context: Context): String? = try {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        // A missing ANDROID_ID yields null rather than a hash of nothing.
        if (androidId != null) TestDevices.deviceHash(androidId) else null
    } catch (e: Exception) {
        null
    }
}
