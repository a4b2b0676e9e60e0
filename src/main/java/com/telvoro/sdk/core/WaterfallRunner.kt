/*
 * Runs mediation lines one after another until one loads, with each line bounded by its own
 * timeout, and reports a single outcome. run keeps only the lines that have a loader and posts the
 * first step. runNext requests one line and arms a timeout; whichever settles first either
 * delivers Filled or advances to the next index. A shared cancelled flag stops further steps, and
 * a per-line settled flag lets each line resolve once.
 */
package com.telvoro.sdk.core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The serial client-side waterfall: walks lines in [Waterfall.orderedLines], one at a time.
 * Each line starts only after the previous line has failed, thrown or hit its individual
 * timeout.
 *
 * Network-agnostic: lines are delegated to [loaders] by their `network` string.
 *
 * The [callback] is always delivered through [scheduler].
 * Call [Cancellable.cancel] to abort; if a line finishes loading after the waterfall
 * has already been cancelled, its ad is discarded (via [LineLoader.discard]) instead of
 * delivered.
 */
internal class WaterfallRunner<T>(
    private val scheduler: Scheduler,
    private val reporter: MediationReporter?,
    private val lineTimeoutMs: Long = 10_000L,
    private val logger: Logger = Logger.NONE,
    /** Optional clock, paired with [onStep], so step events carry a duration, never a timestamp. */
    private val clock: Clock? = null,
    /**
     * Called at each step resolution: the line, the outcome string
     * (`loaded`/`failed: …`/`timeout`) and the elapsed time since the step started.
     * Optional; never affects the walk.
     */
    private val onStep: ((MediationLine, String, Long) -> Unit)? = null,
) {

    fun run(
        waterfall: Waterfall,
        loaders: Map<String, LineLoader<T>>,
        callback: (WaterfallOutcome<T>) -> Unit,
    ): Cancellable {
        // This flag is shared by every step and by the returned Cancellable. Once set, the next
        // runNext returns early, and a Loaded result that arrives later is discarded.
        val cancelled = AtomicBoolean(false)

        // Mediation not allowed: report no fill without requesting any line.
        if (!waterfall.mediationAllowed) {
            logger.log(Logger.Level.DEBUG, "mediation not allowed for ${waterfall.placement} (strict_shariah)")
            scheduler.post {
                if (!cancelled.get()) callback(WaterfallOutcome.NoFill(attempted = 0, mediationAllowed = false))
            }
            return Cancellable { cancelled.set(true) }
        }

        // Only walk lines we have a loader for.
        val lines = waterfall.orderedLines.filter { it.network in loaders }
        // This one-element array is a mutable counter shared across all steps, so NoFill reports
        // how many lines were requested. For example, three lines that all fail give attempted =
        // 3.
        val attempted = intArrayOf(0)

        // The first step goes through the scheduler, like every later step.
        scheduler.post { runNext(cancelled, lines, callback, attempted, loaders, waterfall, 0) }
        return Cancellable { cancelled.set(true) }
    }

    private fun runNext(
        cancelled: AtomicBoolean,
        lines: List<MediationLine>,
        callback: (WaterfallOutcome<T>) -> Unit,
        attempted: IntArray,
        loaders: Map<String, LineLoader<T>>,
        waterfall: Waterfall,
        index: Int,
    ) {
        if (cancelled.get()) return
        // Reaching the end means every line failed or timed out, or no line had a loader, so the
        // outcome is NoFill with mediationAllowed = true.
        if (index >= lines.size) {
            callback(WaterfallOutcome.NoFill(attempted = attempted[0], mediationAllowed = true))
            return
        }

        val line = lines[index]
        // getValue cannot miss here because the lines were already filtered to networks present in
        // loaders.
        val loader = loaders.getValue(line.network)
        attempted[0]++
        reporter?.recordRequest(waterfall.placement, line)
        // One step == one line's attempt, resolved by the first of loaded/failed/timeout.
        val startedMs = clock?.nowMs() ?: 0L
        val resolve = { outcome: String -> onStep?.invoke(line, outcome, (clock?.nowMs() ?: 0L) - startedMs) }

        // Whichever of the timeout or the loader callback wins this compareAndSet owns the line.
        // The other side only discards a late ad.
        val settled = AtomicBoolean(false)
        val timeout = scheduler.postDelayed({
            if (settled.compareAndSet(false, true)) {
                logger.log(Logger.Level.DEBUG, "line ${line.id} (${line.network}) timed out")
                resolve("timeout")
                runNext(cancelled, lines, callback, attempted, loaders, waterfall, index + 1)
            }
        }, lineTimeoutMs)

        try {
            loader.load(line) { result ->
                if (!settled.compareAndSet(false, true)) {
                    // Timed out first: this is a late result from a line we've moved past.
                    if (result is LineResult.Loaded) loader.discard(result.ad)
                    return@load
                }
                // The load won the race, so the pending timer is dropped.
                timeout.cancel()
                resolve(if (result is LineResult.Failed) "failed: ${result.reason}" else "loaded")
                // Delivery and the next step are posted, not run inside the loader's callback.
                scheduler.post {
                    when (result) {
                        is LineResult.Loaded -> {
                            // Cancellation can land after settling but before this posted task
                            // runs, so the ad is discarded rather than delivered.
                            if (cancelled.get()) loader.discard(result.ad)
                            else callback(WaterfallOutcome.Filled(line, result.ad))
                        }
                        is LineResult.Failed -> {
                            logger.log(Logger.Level.DEBUG, "line ${line.id} (${line.network}) failed: ${result.reason}")
                            runNext(cancelled, lines, callback, attempted, loaders, waterfall, index + 1)
                        }
                    }
                }
            }
        } catch (_: RuntimeException) {
            // A loader that throws synchronously settles this line; move on to the next one.
            if (settled.compareAndSet(false, true)) {
                timeout.cancel()
                scheduler.post { runNext(cancelled, lines, callback, attempted, loaders, waterfall, index + 1) }
            }
        }
    }
}
