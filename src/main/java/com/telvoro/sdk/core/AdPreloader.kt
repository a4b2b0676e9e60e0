/*
 * Keeps a bounded FIFO of ready ads topped up by one load at a time. fill() starts a load, the
 * loader's callback is reposted to the scheduler, and onResult either queues the ad and fills
 * again or hands off to onFailure, which schedules a delayed retry. The loading flag and retry
 * handle gate fill(), so at most one load or one pending retry exists at a time. A generation
 * counter is captured by every load, retry and expiry timer, so stop() can invalidate all of them
 * without cancelling the loader itself.
 */
package com.telvoro.sdk.core

import java.util.ArrayDeque

/**
 * Ready-ad buffer with prefetch: keeps up to [bufferSize] (1–5) ads ready so a host `show` is
 * instant. Failed loads are retried after a [backoff] delay, honoring a server retry-after hint,
 * every ad it discards is passed to [destroyAd], and TTL-expired ads are dropped. Not thread-safe —
 * call from the [Scheduler] thread; the underlying load callback may arrive on any thread.
 */
class AdPreloader<T>(
    private val scheduler: Scheduler,
    private val clock: Clock,
    private val ttlMs: Long,
    private val loader: (onResult: (PreloadResult<T>) -> Unit) -> Unit,
    private val bufferSize: Int = 1,
    private val backoff: Backoff = Backoff(),
    private val maxAttempts: Int = 10,
    private val destroyAd: (T) -> Unit = {},
    var listener: PreloadListener<T>? = null,
) {
    init {
        require(bufferSize in 1..5)
        require(ttlMs > 0 && maxAttempts >= 1)
    }

    private class Entry<T>(val ad: T, val expiresAtMs: Long)

    // Oldest entry at the head, so poll() hands out ads in the order they finished loading.
    private val ready = ArrayDeque<Entry<T>>()
    private var running = false
    private var loading = false
    private var failures = 0
    private var retry: Cancellable? = null
    private var generation = 0 // bump to invalidate in-flight loads/timers from before a stop()

    val isRunning: Boolean get() = running
    val isLoading: Boolean get() = loading
    val consecutiveFailures: Int get() = failures
    val hasRetryScheduled: Boolean get() = retry != null
    fun available(): Int { dropExpired(); return ready.size }

    fun start() {
        if (running) return
        running = true
        failures = 0
        fill()
    }

    fun stop() {
        running = false
        generation++ // invalidate any in-flight load or scheduled retry from this epoch
        loading = false
        retry?.cancel()
        retry = null
        // Buffered ads can no longer be shown once stopped, so each one is destroyed rather than
        // kept.
        while (ready.isNotEmpty()) destroyAd(ready.poll()!!.ad)
    }

    /** Take one ready ad for display, then backfill. Null if none ready. */
    fun poll(): T? {
        dropExpired()
        val e = ready.poll()
        // Taking an entry frees a slot, so a running preloader starts a replacement load unless
        // one is already in flight or a retry is pending.
        if (running) fill()
        return e?.ad
    }

    private fun dropExpired() {
        val now = clock.nowMs()
        val it = ready.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (now >= e.expiresAtMs) {
                it.remove()
                destroyAd(e.ad) // expired → discarded: free it, then report it
                listener?.onAdExpired(e.ad)
            }
        }
    }

    private fun fill() {
        dropExpired()
        // Each guard means the gap is already covered by a load or retry, or the buffer is full;
        // ads dropped as expired first count as free slots.
        if (!running || loading || retry != null || ready.size >= bufferSize) return
        loading = true
        val gen = generation
        // The captured gen lets onResult recognise results from before a stop(), and posting keeps
        // all state changes on the scheduler thread.
        loader { r -> scheduler.post { onResult(gen, r) } }
    }

    private fun onResult(gen: Int, r: PreloadResult<T>) {
        if (gen != generation) { // stopped while in flight → discard, don't touch state
            (r as? PreloadResult.Loaded<T>)?.let { destroyAd(it.ad) }
            return
        }
        loading = false
        when (r) {
            is PreloadResult.Loaded -> {
                failures = 0
                val now = clock.nowMs()
                // The earlier of local TTL and server expiry wins, e.g. now=1000, ttlMs=600000,
                // server expiry 5000 gives exp=5000.
                val exp = minOf(now + ttlMs, r.serverExpiresAtMs ?: Long.MAX_VALUE)
                // The ad already expired when it arrived.
                if (exp <= now) { destroyAd(r.ad); onFailure(LoadError(ErrorCode.EXPIRED, "ad expired on arrival", null)); return }
                ready.add(Entry(r.ad, exp))
                listener?.onAdPreloaded(r.ad)
                // When this timer fires, fill() runs dropExpired(), which removes the ad, and then
                // loads a replacement.
                scheduleExpiryCheck(exp - now)
                fill() // backfill until bufferSize reached
            }
            is PreloadResult.Failed -> onFailure(r.error)
        }
    }

    private fun onFailure(e: LoadError) {
        failures++
        val canRetry = e.retryable || e.code == ErrorCode.EXPIRED
        // Giving up is reported with a null delay; exceeding maxAttempts or a non-retryable error
        // also ends running.
        if (!canRetry || failures >= maxAttempts || !running) {
            listener?.onAdFailedToPreload(e, null)
            if (!e.retryable && e.code != ErrorCode.EXPIRED) running = false // non-retryable → stop
            if (failures >= maxAttempts) running = false
            return
        }
        // The larger delay wins, e.g. a backoff of 2000 ms and a retry-after hint of 5000 ms give
        // 5000 ms.
        val delay = maxOf(backoff.delayMs(failures - 1), e.retryAfterMs ?: 0L)
        listener?.onAdFailedToPreload(e, delay)
        val gen = generation
        retry = scheduler.postDelayed({
            if (gen != generation) return@postDelayed // cancelled by stop()
            // This must be cleared before fill(), which returns early while a retry handle is set.
            retry = null
            fill()
        }, delay)
    }

    private fun scheduleExpiryCheck(inMs: Long) {
        val gen = generation
        scheduler.postDelayed({ if (gen == generation && running) fill() }, inMs)
    }
}
