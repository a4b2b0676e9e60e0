/*
 * Turns a container width plus either a screen height or a height budget into a BannerSize, or
 * into null when the slot cannot host a banner. The two entry points share only the constants and
 * keep no state, so they can be called in any order.
 */
package com.telvoro.sdk.core

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Pure sizing math for adaptive banners. Decides the rendered height and
 * layout mode from the container width and a height budget. No Android deps.
 *
 * Two modes:
 * - ANCHORED ([anchored]): always a horizontal banner strip. The height follows
 *   the standard 320x50 banner ratio, clamped to [MIN_HEIGHT_DP]..[MAX_HEIGHT_DP]
 *   and to 15% of the screen height (never below [MIN_HEIGHT_DP]).
 * - INLINE MREC ([inline]): when the budget is at least
 *   [INLINE_MREC_MIN_HEIGHT_DP], the height follows the 300x250 medium
 *   rectangle ratio, capped by [maxHeightDp] but never below
 *   [INLINE_MREC_MIN_HEIGHT_DP]. Smaller budgets fall back to the 320x50 line
 *   ratio, clamped to [MIN_HEIGHT_DP]..[maxHeightDp].
 */
internal object AdaptiveBanner {
    /** Rendered-height floor (dp). */
    const val MIN_HEIGHT_DP = 50
    /** Rendered-height ceiling for an anchored slot. */
    const val MAX_HEIGHT_DP = 90
    /** Below this width a banner is not rendered at all. */
    const val MIN_WIDTH_DP = 300

    /**
     * Below this height an inline slot can't fit a medium rectangle and
     * falls back to a wide line instead.
     */
    const val INLINE_MREC_MIN_HEIGHT_DP = 100

    /** Size for an anchored slot, or null if the container is too narrow or
     *  the screen height is not positive. */
    fun anchored(widthDp: Int, screenHeightDp: Int): BannerSize? {
        if (widthDp < MIN_WIDTH_DP || screenHeightDp <= 0) return null
        // Width 360 gives 56.25, which rounds to 56 and passes the 50..90 clamp unchanged; width
        // 600 gives 93.75, which rounds to 94 and is clamped to 90.
        val ratioTarget = widthDp.toDouble() * 50.0 / 320.0   // standard 320x50 banner
        val byHeight = ratioTarget.roundToInt().coerceIn(MIN_HEIGHT_DP, MAX_HEIGHT_DP)
        // The 15% screen cap is itself floored at 50, so short screens still get 50: a 640 dp
        // screen caps at 96, and a 200 dp screen caps at 50 rather than 30.
        val scaled = byHeight.coerceAtMost(max(MIN_HEIGHT_DP, (screenHeightDp * 0.15).toInt()))
        return BannerSize(widthDp, scaled, anchoredAdaptive = true)
    }

    /** Size for an inline slot, or null if the container is too narrow or
     *  the height budget is below [MIN_HEIGHT_DP]. Large budgets expand to
     *  the MREC ratio; small budgets fall back to a wide line. */
    fun inline(widthDp: Int, maxHeightDp: Int): BannerSize? {
        // The budget check also keeps the coerceIn below valid, because coerceIn throws when its
        // upper bound is under MIN_HEIGHT_DP.
        if (widthDp < MIN_WIDTH_DP || maxHeightDp < MIN_HEIGHT_DP) return null
        val mrecHeight = (widthDp.toDouble() * 250.0 / 300.0).roundToInt()
        val byHeight = if (maxHeightDp >= INLINE_MREC_MIN_HEIGHT_DP)
            // Width 360 gives 300, so a budget of 250 yields 250 and a budget of 120 yields 120.
            // Because this branch needs a budget of at least 100, the floor never exceeds the cap.
            mrecHeight.coerceAtMost(maxHeightDp).coerceAtLeast(INLINE_MREC_MIN_HEIGHT_DP)
        else
            ((widthDp.toDouble() * 50.0 / 320.0).roundToInt()).coerceIn(MIN_HEIGHT_DP, maxHeightDp)
        return BannerSize(widthDp = widthDp, heightDp = byHeight, inlineAdaptive = true)
    }
}
