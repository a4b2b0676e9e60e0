/*
 * Holds the threshold that ViewabilityTracker checks, with display and video presets.
 */
package com.telvoro.sdk.core

/** Minimum visible share and continuous duration for an ad to count as viewable. */
data class ViewabilityRule(val minVisiblePct: Int, val minDurationMs: Long) {
    companion object {
        val DISPLAY = ViewabilityRule(minVisiblePct = 50, minDurationMs = 1_000)
        /**
         * Video needs twice the display duration at the same 50 percent share.
         */
        val VIDEO = ViewabilityRule(minVisiblePct = 50, minDurationMs = 2_000)
    }
}
