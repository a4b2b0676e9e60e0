package com.telvoro.sdk.core

/**
 * The engine's timing seam, so engine code doesn't depend on a platform
 * main loop directly.
 */
interface Scheduler {
    /** Run [task] as soon as possible on the engine's main loop. */
    fun post(task: Runnable)

    /**
     * Run [task] after ~[delayMs] ms; the returned [Cancellable] stops the
     * countdown.
     */
    fun postDelayed(task: Runnable, delayMs: Long): Cancellable
}
