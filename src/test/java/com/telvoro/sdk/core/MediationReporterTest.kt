// MediationReporter: flush triggers, impression clamping, eCPM, Retry restore and currency filtering.
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test

class MediationReporterTest {
    private var now = 0L
    private var answer: AdServerApi.ReportOutcome = AdServerApi.ReportOutcome.Accepted(1, 0)
    private val sent = ArrayList<Pair<String, List<MediationLineReport>>>()
    private val reporter = MediationReporter(
        { pk, rows -> sent += pk to rows; answer }, { it.run() }, { now }, flushThresholdRequests = 3,
    )
    private val l1 = MediationLine(1, "a", "u1", 2_000_000, 1)
    private val l2 = MediationLine(2, "b", "u2", 500_000, 2)

    private fun row(line: Long, requests: Int, impressions: Int, ecpm: Long) =
        MediationLineReport(line, requests, impressions, ecpm, "USD")

    @Test
    fun flushAtThresholdClampsImpressionsAndKeepsSurplus() {
        reporter.recordRequest("p", l1)
        reporter.recordRequest("p", l2)
        repeat(3) { reporter.recordImpression("p", l2, 1_000, "usd") }
        reporter.recordImpression("p", l1)
        assertTrue(sent.isEmpty())
        reporter.recordRequest("p", l2)
        assertEquals(listOf("p" to listOf(row(1, 1, 1, 2_000_000), row(2, 2, 2, 1_000_000))), sent)
        assertEquals(0, reporter.pendingRequestCount)
        reporter.recordRequest("p", l2)
        reporter.flush()
        assertEquals("p" to listOf(row(2, 1, 1, 1_000_000)), sent[1])
        reporter.flush()
        assertEquals(2, sent.size)
    }

    @Test
    fun pendingRequestsFlushOnceMaxAgeHasPassed() {
        reporter.recordRequest("p", l1)
        now = 60_000
        reporter.recordRequest("q", l2)
        assertEquals(listOf("p", "q"), sent.map { it.first })
    }

    @Test
    fun retryRestoresRowsForNextFlushWhileRejectionDropsThem() {
        answer = AdServerApi.ReportOutcome.Retry
        repeat(3) { reporter.recordRequest("p", l1) }
        assertEquals(1, sent.size)
        assertEquals(3, reporter.pendingRequestCount)
        answer = AdServerApi.ReportOutcome.Rejected(400)
        reporter.flush()
        assertEquals(sent[0], sent[1])
        assertEquals(0, reporter.pendingRequestCount)
        reporter.flush()
        assertEquals(2, sent.size)
    }

    @Test
    fun nonUsdRevenueIsDroppedButImpressionCounts() {
        reporter.recordImpression("p", l1, 4_000, "EUR")
        reporter.recordRevenue("p", l1, 9_000, "JPY")
        reporter.recordRevenue("p", l1, 6_000, null)
        reporter.recordRequest("p", l1)
        reporter.flush()
        assertEquals(listOf("p" to listOf(row(1, 1, 1, 6_000_000))), sent)
    }
}
