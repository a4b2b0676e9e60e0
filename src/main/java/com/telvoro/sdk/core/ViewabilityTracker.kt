/*
 * Decides when an ad becomes viewable from a stream of visibility samples. visiblePercent converts
 * sizes into the percent passed to onSample. onSample times the current qualifying streak against
 * the rule and calls onViewable once. continuousVisibleMs reports the streak so far.
 */
package com.telvoro.sdk.core

/**
 * Pure, platform-free viewability evaluator.
 *
 * Fires exactly once, when the creative has had at least [ViewabilityRule.minVisiblePct] of
 * its area on screen **continuously** for [ViewabilityRule.minDurationMs] while the app is
 * foreground. Any period below threshold resets the timer. Callers feed screen-visibility
 * samples; this class only does the rule evaluation, so it is deterministic and unit-testable.
 */
class ViewabilityTracker(
    private val rule: ViewabilityRule,
    private val onViewable: () -> Unit,
) {
    /**
     * -1 means no qualifying streak is running; otherwise it holds the time of the streak's first
     * qualifying sample.
     */
    private var visibleSinceMs: Long = -1L

    /** True once the continuous-exposure threshold has been met. Fires at most once. */
    var isViewable: Boolean = false
        private set

    /** @param nowMs monotonic sample time; @param visiblePct % of bounds on screen; @param inForeground app foreground. */
    fun onSample(nowMs: Long, visiblePct: Int, inForeground: Boolean = true) {
        if (isViewable) return
        val qualifies = inForeground && visiblePct >= rule.minVisiblePct
        if (!qualifies) { visibleSinceMs = -1L; return }
        if (visibleSinceMs < 0) visibleSinceMs = nowMs
        // Example with DISPLAY: 60% at 0 ms starts the streak, 70% at 600 ms does not fire, and
        // 55% at 1000 ms fires. A 40% sample at 600 ms would have reset the streak instead.
        if (nowMs - visibleSinceMs >= rule.minDurationMs) {
            isViewable = true
            onViewable()
        }
    }

    /** Continuous above-threshold visible duration in ms (0 when not currently qualifying). */
    fun continuousVisibleMs(nowMs: Long): Long =
        if (visibleSinceMs >= 0) nowMs - visibleSinceMs else 0L

    companion object {
        /**
         * Integer 0..100 percent of the view bounds that are actually on screen.
         * totalWidth/totalHeight are the view's full bounds; visibleWidth/Height are
         * the rectangle currently within the window.
         */
        fun visiblePercent(totalWidth: Int, totalHeight: Int, visibleWidth: Int, visibleHeight: Int): Int {
            // Long math keeps width times height from overflowing Int. Visible sizes larger than
            // the bounds are clamped, and the division truncates, so 200x100 bounds with 200x49
            // visible give 49.
            val total = totalWidth.toLong() * totalHeight
            if (total <= 0L || visibleWidth <= 0 || visibleHeight <= 0) return 0
            val visW = minOf(visibleWidth, totalWidth).toLong()
            val visH = minOf(visibleHeight, totalHeight).toLong()
            return (100L * (visW * visH) / total).toInt()
        }
    }
}
