/*
 * Computes retry delays that grow from baseMs by factor, are capped at maxMs and are spread by
 * symmetric random jitter from an injectable source.
 */
package com.telvoro.sdk.core

class Backoff(
    val baseMs: Long = 2_000L,
    val factor: Double = 2.0,
    val maxMs: Long = 5 * 60_000L,
    val jitter: Double = 0.2,
    private val random: () -> Double = { Math.random() },
) {
    init {
        require(baseMs > 0 && maxMs >= baseMs)
        require(factor >= 1.0)
        require(jitter in 0.0..1.0)
    }

    fun delayMs(attempt: Int): Long {
        val n = attempt.coerceAtLeast(0)
        var d = baseMs.toDouble()
        for (i in 0 until n) {
            d *= factor
            if (d >= maxMs) break
        }
        val capped = minOf(d, maxMs.toDouble())
        val u = random().coerceIn(0.0, 1.0)
        // Attempt 2 with the defaults gives 8000 ms, and jitter 0.2 spreads it over 6400 to 9600
        // ms.
        val mult = 1.0 + jitter * (2.0 * u - 1.0)
        return (capped * mult).toLong().coerceAtLeast(1L)
    }
}
