/*
 * Tracks how long a banner has been visibly on screen and signals when a timed refresh is due. The
 * caller calls tick repeatedly with the time and visibility, acts when it returns true, then calls
 * reset. tick and reset share three private fields.
 */
package com.telvoro.sdk.core

/**
 * Timed banner-refresh accounting.
 *
 * Only activity where the banner is currently visible ([tick] `visible` AND
 * `inForeground`) accumulates. The period is clamped to [[MIN_S], [MAX_S]]
 * seconds; a missing or non-positive value disables timed refresh.
 *
 * Pure (an injected `nowMs`, no Android types).
 */
class RefreshController(refreshSeconds: Int?) {
    /** The clamped period in ms; null when timed refresh is disabled. */
    val periodMs: Long? = refreshSeconds
        ?.takeIf { it > 0 }
        ?.let { it.coerceIn(MIN_S, MAX_S) * 1000L }

    private var accumulatedMs = 0L
    /**
     * A value of -1 means there has been no tick yet, so the first tick after construction or
     * reset only records a baseline.
     */
    private var lastTickMs = -1L
    private var lastVisible = false

    val enabled: Boolean get() = periodMs != null

    /**
     * Advance the visible clock at time [nowMs] and report whether a refresh
     * is now due. Accumulates only if the banner was visible at the PREVIOUS
     * tick too (approximating the visible interval between two ticks).
     * Keeps returning true once due until the caller [reset]s.
     */
    fun tick(nowMs: Long, visible: Boolean, inForeground: Boolean): Boolean {
        val period = periodMs ?: return false
        val counting = visible && inForeground
        if (lastTickMs >= 0 && lastVisible && counting) {
            // Example: with a 30 s period, visible ticks at 0, 10000 and 30000 ms accumulate 10000
            // and then 20000, and the last tick returns true. A clock that runs backwards adds
            // nothing.
            accumulatedMs += (nowMs - lastTickMs).coerceAtLeast(0)
        }
        lastTickMs = nowMs
        lastVisible = counting
        return accumulatedMs >= period
    }

    /** Visible ms accumulated in the current countdown. */
    fun visibleElapsedMs(): Long = accumulatedMs

    /** Restart the countdown. */
    fun reset() {
        accumulatedMs = 0L
        lastTickMs = -1L
        lastVisible = false
    }

    companion object {
        const val MIN_S = 30
        const val MAX_S = 120
    }
}
