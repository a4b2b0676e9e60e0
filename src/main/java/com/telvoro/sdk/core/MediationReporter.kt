/*
 * Counts requests, impressions and revenue in buckets keyed by placement and then by line, and all
 * of it is guarded by this object's monitor. Only recordRequest checks the flush trigger. flush
 * claims the `flushing` flag, and drain turns the buckets into rows and resets the pending count.
 * The executor then sends each placement's rows in chunks. Chunks that get Retry go back into the
 * buckets and the pending count through restore.
 */
package com.telvoro.sdk.core

/**
 * Aggregates mediation-line requests and impressions per placement into
 * count-only batches and flushes them: ≤50 rows per request; flush when
 * pending requests ≥ [flushThresholdRequests] OR pending > 0 and
 * [maxAgeMs] have passed since the last flush; only one flush in flight.
 * A chunk is re-queued on `Retry` and dropped on any other outcome.
 *
 * Revenue is accepted only in `USD` (or with no currency); anything else is
 * dropped.
 */
class MediationReporter(
    private val send: (placementKey: String, rows: List<MediationLineReport>) -> AdServerApi.ReportOutcome,
    private val executor: (Runnable) -> Unit,
    private val clock: Clock = Clock.SYSTEM,
    private val flushThresholdRequests: Int = 20,
    private val maxAgeMs: Long = 60_000L,
) {
    /**
     * Running totals for one line within one placement. floorCpmMicros is the eCPM reported while
     * no paid impressions have been recorded.
     */
    private class Bucket(val floorCpmMicros: Long) {
        var requests = 0
        var impressions = 0
        var revenueMicros = 0L
        var paidImpressions = 0
    }

    /** placementKey → (lineId → bucket), insertion ordered. */
    private val buckets = LinkedHashMap<String, LinkedHashMap<Long, Bucket>>()
    /**
     * Requests recorded or restored since the last drain. It drives the threshold check and is
     * reset to zero by drain.
     */
    private var pendingRequests = 0
    /**
     * Set from the moment flush claims a batch until the executor task ends, or until drain finds
     * nothing. While set, both shouldFlushLocked and flush back off.
     */
    private var flushing = false
    /**
     * Starts at construction time, so the age check measures from creation until the first drain.
     */
    private var lastFlushMs = clock.nowMs()

    fun recordRequest(placementKey: String, line: MediationLine) {
        // The trigger is decided under the lock, and flush runs after the lock is released. With
        // the default threshold of 20, the 20th pending request returns true.
        val flushNow =
            synchronized(this) {
                bucket(placementKey, line).requests++
                pendingRequests++
                shouldFlushLocked()
            }
        if (flushNow) flush()
    }

    fun recordImpression(
        placementKey: String,
        line: MediationLine,
        revenueMicros: Long? = null,
        currency: String? = "USD",
    ) {
        synchronized(this) {
            val b = bucket(placementKey, line)
            b.impressions++
            if (revenueMicros != null && revenueMicros >= 0 && (currency == null || currency.equals("USD", ignoreCase = true))) {
                b.revenueMicros += revenueMicros
                b.paidImpressions++
            }
        }
    }

    fun recordRevenue(placementKey: String, line: MediationLine, revenueMicros: Long, currency: String?) {
        // This only adds revenue and a paid impression; the impression count is unchanged.
        if (currency != null && !currency.equals("USD", ignoreCase = true)) return
        synchronized(this) {
            val b = bucket(placementKey, line)
            b.revenueMicros += revenueMicros
            b.paidImpressions++
        }
    }

    private fun bucket(
        placementKey: String,
        line: MediationLine,
    ): Bucket = buckets.getOrPut(placementKey) { LinkedHashMap() }.getOrPut(line.id) { Bucket(line.floorCpmMicros) }

    /**
     * The age condition is only evaluated here, so time-based flushes happen on the next
     * recordRequest. Example: 1 pending and 61,000 ms since the last flush with maxAgeMs 60,000
     * gives true.
     */
    private fun shouldFlushLocked(): Boolean =
        !flushing && (pendingRequests >= flushThresholdRequests || (pendingRequests > 0 && clock.nowMs() - lastFlushMs >= maxAgeMs))

    /** Snapshots and clears the buckets, returning a per-placement row list. */
    internal fun drain(): Map<String, List<MediationLineReport>> =
        synchronized(this) {
            val out = LinkedHashMap<String, List<MediationLineReport>>()
            for ((pk, lines) in buckets) {
                val rows = ArrayList<MediationLineReport>()
                val iter = lines.entries.iterator()
                while (iter.hasNext()) {
                    val (lineId, b) = iter.next()
                    // A line with no requests since the last drain produces no row and keeps its
                    // leftover impressions and revenue.
                    if (b.requests == 0) continue
                    // Clamp so impressions never exceed requests; surplus
                    // impressions and their revenue stay for the next flush.
                    val imps = minOf(b.impressions, b.requests)
                    val ecpm =
                        if (b.paidImpressions > 0) {
                            // Converts the average revenue per paid impression into a per-thousand
                            // value. Example: 3,000 micros over 2 paid impressions gives
                            // 1,500,000.
                            b.revenueMicros * 1000L / b.paidImpressions
                        } else {
                            b.floorCpmMicros
                        }
                    rows.add(MediationLineReport(lineId, b.requests, imps, maxOf(0L, ecpm), "USD"))
                    b.requests = 0
                    // Example: 3 requests and 5 impressions give a 3/3 row, and the bucket keeps 2
                    // impressions plus all of its revenue.
                    b.impressions -= imps
                    if (b.impressions == 0) {
                        b.revenueMicros = 0L
                        b.paidImpressions = 0
                        iter.remove()
                    }
                }
                if (rows.isNotEmpty()) out[pk] = rows
            }
            // Drops placements whose lines were all removed above.
            buckets.entries.removeAll { it.value.isEmpty() }
            pendingRequests = 0
            lastFlushMs = clock.nowMs()
            out
        }

    private fun restore(
        placementKey: String,
        rows: List<MediationLineReport>,
    ) = synchronized(this) {
        val lines = buckets.getOrPut(placementKey) { LinkedHashMap() }
        for (r in rows) {
            // A line no longer in the map is recreated with the reported eCPM as its floor.
            // Revenue is not restored, so the resent row repeats that eCPM unless new paid
            // impressions arrive.
            lines.getOrPut(r.lineId) { Bucket(r.ecpmMicros) }.also {
                it.requests += r.requests
                it.impressions += r.impressions
            }
            pendingRequests += r.requests
        }
    }

    /** Flushes on the [executor] if there is anything to send. */
    fun flush() {
        // Claiming the flag under the lock makes a concurrent caller return immediately.
        synchronized(this) {
            if (flushing) return
            flushing = true
        }
        val batches = drain()
        if (batches.isEmpty()) {
            synchronized(this) { flushing = false }
            return
        }
        executor(
            Runnable {
                try {
                    for ((pk, rows) in batches) {
                        for (chunk in rows.chunked(MAX_ROWS_PER_REQUEST)) {
                            // Any other outcome discards the chunk. Restored counts rejoin the
                            // pending total and go out in a later flush.
                            if (send(pk, chunk) is AdServerApi.ReportOutcome.Retry) restore(pk, chunk)
                        }
                    }
                } finally {
                    // Runs in finally, so an exception from send still releases the flag.
                    synchronized(this) { flushing = false }
                }
            },
        )
    }

    /** Snapshot of pending request count. */
    val pendingRequestCount: Int get() = synchronized(this) { pendingRequests }

    companion object {
        const val MAX_ROWS_PER_REQUEST = 50
    }
}
