// WaterfallRunner: serial line order, timeouts, cancellation and reporting; also holds FakeScheduler.
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test

/** A Scheduler that only queues tasks; tests run them with [runPosted] and [fireDelayed]. */
class FakeScheduler : Scheduler {
    val posted = ArrayDeque<Runnable>()
    val delayed = ArrayList<Pair<Long, Runnable>>()

    override fun post(task: Runnable) = posted.addLast(task)

    override fun postDelayed(task: Runnable, delayMs: Long): Cancellable {
        val entry = delayMs to task
        delayed += entry
        return Cancellable { delayed.removeIf { it === entry } }
    }

    fun runPosted() {
        while (posted.isNotEmpty()) posted.removeFirst().run()
    }

    /** Runs the oldest delayed task, then everything it posted; returns its delay. */
    fun fireDelayed(): Long {
        val (delay, task) = delayed.removeAt(0)
        task.run()
        runPosted()
        return delay
    }
}

class WaterfallRunnerTest {
    private class FakeLoader : LineLoader<String> {
        val calls = ArrayList<Pair<MediationLine, (LineResult<String>) -> Unit>>()
        val discarded = ArrayList<String>()
        override fun load(line: MediationLine, done: (LineResult<String>) -> Unit) { calls += line to done }
        override fun discard(ad: String) { discarded += ad }
    }

    private val scheduler = FakeScheduler()
    private val outcomes = ArrayList<WaterfallOutcome<String>>()
    private val a = FakeLoader()
    private val b = FakeLoader()
    private val lineA = MediationLine(1, "a", "ua", 0, 2)
    private val lineB = MediationLine(2, "b", "ub", 0, 1)

    private fun run(w: Waterfall, loaders: Map<String, LineLoader<String>>, reporter: MediationReporter? = null) =
        WaterfallRunner<String>(scheduler, reporter, lineTimeoutMs = 500).run(w, loaders) { outcomes += it }

    private fun waterfall(vararg lines: MediationLine) = Waterfall("p", null, true, lines.toList(), null)

    @Test
    fun linesAreTriedInOrderUntilOneLoadsAndEachAttemptIsReported() {
        val reporter = MediationReporter({ _, _ -> AdServerApi.ReportOutcome.Retry }, { it.run() })
        run(waterfall(lineA, lineB, MediationLine(3, "none", "u", 0, 0)), mapOf("a" to a, "b" to b), reporter)
        assertTrue(b.calls.isEmpty())
        scheduler.runPosted()
        assertEquals(listOf(lineB), b.calls.map { it.first })
        assertTrue(a.calls.isEmpty())
        b.calls[0].second(LineResult.Failed("no fill"))
        scheduler.runPosted()
        assertEquals(listOf(lineA), a.calls.map { it.first })
        a.calls[0].second(LineResult.Loaded("adA"))
        assertTrue(outcomes.isEmpty())
        scheduler.runPosted()
        assertEquals(listOf(WaterfallOutcome.Filled(lineA, "adA")), outcomes)
        assertTrue(scheduler.delayed.isEmpty())
        assertEquals(2, reporter.pendingRequestCount)
    }

    @Test
    fun timedOutLineIsSkippedAndItsLateAdDiscarded() {
        val thrower = object : LineLoader<String> {
            override fun load(line: MediationLine, done: (LineResult<String>) -> Unit) = throw IllegalStateException()
            override fun discard(ad: String) {}
        }
        run(waterfall(lineB, lineA, MediationLine(3, "t", "u", 0, 3)), mapOf("a" to a, "b" to b, "t" to thrower))
        scheduler.runPosted()
        assertEquals(500L, scheduler.fireDelayed())
        assertEquals(1, a.calls.size)
        b.calls[0].second(LineResult.Loaded("late"))
        scheduler.runPosted()
        assertEquals(listOf("late"), b.discarded)
        assertTrue(outcomes.isEmpty())
        a.calls[0].second(LineResult.Failed("error"))
        scheduler.runPosted()
        assertEquals(listOf(WaterfallOutcome.NoFill(attempted = 3, mediationAllowed = true)), outcomes)
        assertTrue(scheduler.delayed.isEmpty())
    }

    @Test
    fun cancelledRunDiscardsLaterAdAndNeverCallsBack() {
        val run = run(waterfall(lineA), mapOf("a" to a))
        scheduler.runPosted()
        run.cancel()
        a.calls[0].second(LineResult.Loaded("ad"))
        scheduler.runPosted()
        assertEquals(listOf("ad"), a.discarded)
        assertTrue(outcomes.isEmpty())
    }

    @Test
    fun mediationNotAllowedGivesNoFillWithoutLoading() {
        run(Waterfall("p", null, false, listOf(lineA), null), mapOf("a" to a))
        scheduler.runPosted()
        assertEquals(listOf(WaterfallOutcome.NoFill(attempted = 0, mediationAllowed = false)), outcomes)
        assertTrue(a.calls.isEmpty())
    }
}
