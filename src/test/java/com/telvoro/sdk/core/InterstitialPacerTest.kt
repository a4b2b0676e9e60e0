// InterstitialPacer: effective interval, persisted last show and the countdown.
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test

class InterstitialPacerTest {
    private var now = 100_000L
    private val store = InMemoryStore()
    private val pacer = InterstitialPacer(store) { now }

    @Test
    fun noIntervalOrNoRecordedShowMeansNoWait() {
        pacer.recordShown("p")
        assertEquals(0L, pacer.remainingMs("p"))
        pacer.setLocalMinInterval("q", 30)
        assertEquals(0L, pacer.remainingMs("q"))
        assertTrue(pacer.canShow("q"))
    }

    @Test
    fun remainingUsesMaxOfLocalAndServerAndCountsDown() {
        pacer.setLocalMinInterval("p", 30)
        pacer.setServerMinInterval("p", 60)
        assertEquals(60, pacer.intervalSeconds("p"))
        pacer.setServerMinInterval("p", null)
        assertEquals(30, pacer.intervalSeconds("p"))
        pacer.setServerMinInterval("p", 90)
        pacer.setLocalMinInterval("p", 120)
        pacer.setLocalMinInterval("p", 0)
        assertEquals(90, pacer.intervalSeconds("p"))
        pacer.recordShown("p")
        now += 20_000
        assertEquals(70_000L, pacer.remainingMs("p"))
        assertFalse(pacer.canShow("p"))
        val reopened = InterstitialPacer(store) { now }.apply { setServerMinInterval("p", 90) }
        assertEquals(70_000L, reopened.remainingMs("p"))
        now += 70_000
        assertEquals(0L, pacer.remainingMs("p"))
        assertTrue(pacer.canShow("p"))
    }
}
