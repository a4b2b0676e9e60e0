/*
 * Holds the final result of a waterfall run: Filled pairs the winning line with its ad, while
 * NoFill counts requested lines and records whether mediation was allowed.
 */
package com.telvoro.sdk.core

/**
 * Result of running a [Waterfall]: either the winning line's ad, or nothing —
 * including [NoFill.mediationAllowed] = `false` when mediation is not allowed for the
 * placement and no line was requested at all.
 */
internal sealed class WaterfallOutcome<out T> {
    data class Filled<T>(val line: MediationLine, val ad: T) : WaterfallOutcome<T>()
    data class NoFill(val attempted: Int, val mediationAllowed: Boolean) : WaterfallOutcome<Nothing>()
}
