/*
 * Ad callbacks for one placement and mediation line. The first impression and every paid event go
 * to the engine's reporter; clicks are dropped.
 */
package com.telvoro.sdk

import com.telvoro.sdk.core.MediationLine
import com.telvoro.sdk.mediation.MediatedAdEvents

/**
 * [MediatedAdEvents] that report the impression (once) and forward paid revenue
 * to the engine's mediation reporter.
 */
open class ReportingEvents(
    private val placementKey: String,
    private val line: MediationLine,
) : MediatedAdEvents {

    /**
     * Counts per instance, so a new instance is needed for each ad shown.
     */
    private var impressionCounted = false

    /**
     * Later calls return early. If the engine or its reporter is null, nothing is recorded, but
     * the flag is still set.
     */
    override fun onImpression() {
        if (impressionCounted) return
        impressionCounted = true
        TelvoRo.engine?.reporter?.recordImpression(placementKey, line)
    }

    override fun onClicked() { /* clicks are not reported */ }

    /**
     * Unlike impressions, every paid callback is forwarded, so repeated calls are each recorded.
     */
    override fun onPaid(valueMicros: Long, currencyCode: String) {
        TelvoRo.engine?.reporter?.recordRevenue(placementKey, line, valueMicros, currencyCode)
    }
}
