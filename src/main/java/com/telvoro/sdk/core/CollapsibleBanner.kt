/*
 * Decides, each time a banner is shown, whether it opens expanded. It uses the injected clock to
 * record the last expansion and rate-limit the next one. collapse only clears the flag, so the
 * rate limit still applies.
 */
package com.telvoro.sdk.core

class CollapsibleBanner(
    private val clock: Clock,
    val position: CollapsiblePosition,
    private val minExpandIntervalMs: Long = 60_000L,
) {
    var expanded: Boolean = false
        private set

    private var lastExpandMs: Long? = null

    fun onAdShown(
        size: BannerSize,
        explicitLoad: Boolean,
        mediated: Boolean,
        childDirected: Boolean,
    ): Boolean {
        val anchored = size.anchoredAdaptive || size == BannerSize.BANNER
        val now = clock.nowMs()
        val last = lastExpandMs
        // The first expansion is never rate-limited. After that, with the default, a show within
        // 60000 ms of the last expansion stays collapsed, and a refused show does not reset the
        // timer.
        val rateLimited = last != null && now - last < minExpandIntervalMs
        val can = anchored && explicitLoad && !mediated && !childDirected && !rateLimited
        expanded = can
        if (can) lastExpandMs = now
        return expanded
    }

    fun collapse() {
        expanded = false
    }

    companion object {
        fun expandedHeightDp(widthDp: Int, screenHeightDp: Int): Int {
            // Height keeps a 300:250 ratio on a width capped at 400 dp, then is capped at 40% of
            // the screen and floored at 50 dp; width 320 on a 600 dp screen gives 267, capped to
            // 240.
            val w = minOf(widthDp, 400)
            val h = Math.round(w * 250.0 / 300.0).toInt()
            val capped = minOf(h, (screenHeightDp * 0.4).toInt())
            return maxOf(capped, 50)
        }
    }
}
