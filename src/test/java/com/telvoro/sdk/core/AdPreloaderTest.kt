// AdPreloader: buffer filling, expiry, retry with backoff, giving up and stop().
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test

class AdPreloaderTest {
    private val scheduler = FakeScheduler()
    /**
     * Fake clock read by the preloader; tests move it forward to cross the TTL and server expiry
     * times.
     */
    private var now = 0L
    /**
     * Completion callbacks of loads still in flight, oldest first; answer() completes the oldest
     * one.
     */
    private val loads = ArrayDeque<(PreloadResult<String>) -> Unit>()
    private val destroyed = ArrayList<String>()
    private val expired = ArrayList<String>()
    private val failures = ArrayList<Pair<Int, Long?>>()

    /**
     * A 1000 ms TTL, a 100 ms backoff base and no jitter make every scheduled delay exact, so
     * tests can compare the values fireDelayed returns.
     */
    private fun preloader(bufferSize: Int) = AdPreloader<String>(
        scheduler, { now }, ttlMs = 1_000, loader = { loads.addLast(it) }, bufferSize = bufferSize,
        backoff = Backoff(baseMs = 100, jitter = 0.0), destroyAd = { destroyed += it },
        listener = object : PreloadListener<String> {
            override fun onAdExpired(ad: String) { expired += ad }
            override fun onAdFailedToPreload(error: LoadError, nextRetryMs: Long?) { failures += error.code to nextRetryMs }
        },
    )

    /**
     * Completes the oldest load, then runs posted work so the preloader's reaction happens before
     * the test asserts.
     */
    private fun answer(r: PreloadResult<String>) {
        loads.removeFirst()(r)
        scheduler.runPosted()
    }

    private fun loadFails(code: Int, retryAfterMs: Long? = null) = answer(PreloadResult.Failed(LoadError(code, "m", retryAfterMs)))

    @Test
    fun fillsOneLoadAtATimeUpToBufferSizeAndRefillsAfterPoll() {
        val p = preloader(2)
        // start() issues one load, and the next begins only after it is answered, so at most one
        // load is ever pending.
        p.start()
        assertEquals(1, loads.size)
        answer(PreloadResult.Loaded("a"))
        assertEquals(1, loads.size)
        answer(PreloadResult.Loaded("b"))
        assertTrue(loads.isEmpty())
        assertEquals(2, p.available())
        assertEquals("a", p.poll())
        assertEquals("b", p.poll())
        // Polling frees buffer room, and one new load starts.
        assertEquals(1, loads.size)
    }

    @Test
    fun adsPastTtlOrServerExpiryAreDroppedAndDestroyed() {
        val p = preloader(1)
        p.start()
        answer(PreloadResult.Loaded("a"))
        now = 1_000
        // The expiry check fires at the TTL, 1000 ms after loading at time 0, and a expires and is
        // destroyed.
        assertEquals(1_000L, scheduler.fireDelayed())
        assertEquals(listOf("a"), expired)
        assertEquals(listOf("a"), destroyed)
        answer(PreloadResult.Loaded("b", serverExpiresAtMs = 1_200))
        now = 1_200
        // At 1200, b's server expiry is reached, so poll drops it and returns null.
        assertNull(p.poll())
        assertEquals(listOf("a", "b"), expired)
        // c arrives already past its server expiry, so it is destroyed and reported as an EXPIRED
        // failure instead of being buffered.
        answer(PreloadResult.Loaded("c", serverExpiresAtMs = 1_200))
        assertEquals(ErrorCode.EXPIRED, failures.single().first)
        assertEquals(listOf("a", "b", "c"), destroyed)
    }

    @Test
    fun retryableFailuresBackOffHonouringRetryAfterAndNonRetryableStops() {
        val p = preloader(1)
        p.start()
        loadFails(ErrorCode.NETWORK)
        assertEquals(ErrorCode.NETWORK to 100L, failures.last())
        assertTrue(loads.isEmpty())
        assertEquals(100L, scheduler.fireDelayed())
        loadFails(ErrorCode.RATE_LIMITED, retryAfterMs = 60_000)
        // The server's retry-after of 60000 ms replaces the computed backoff.
        assertEquals(60_000L, scheduler.fireDelayed())
        loadFails(ErrorCode.SERVER_ERROR)
        // Third failure in a row: 100 × 2² = 400 ms.
        assertEquals(400L, scheduler.fireDelayed())
        loadFails(ErrorCode.INVALID_REQUEST)
        // A non-retryable error reports no next retry, stops the preloader and leaves nothing
        // scheduled or loading.
        assertEquals(ErrorCode.INVALID_REQUEST to null, failures.last())
        assertFalse(p.isRunning)
        assertTrue(scheduler.delayed.isEmpty())
        assertTrue(loads.isEmpty())
    }

    @Test
    fun stopDestroysBufferedAdsAndIgnoresLateResult() {
        val p = preloader(2)
        p.start()
        answer(PreloadResult.Loaded("a"))
        p.stop()
        assertEquals(listOf("a"), destroyed)
        // A result that arrives after stop() is destroyed, not buffered.
        answer(PreloadResult.Loaded("late"))
        assertEquals(listOf("a", "late"), destroyed)
        assertEquals(0, p.available())
        // Running any leftover delayed task must not start a new load.
        scheduler.fireDelayed()
        assertTrue(loads.isEmpty())
    }
}
