/*
 * Adapts an Android Handler to the core Scheduler interface. Immediate tasks run inline when the
 * caller is already on the handler's looper. Delayed tasks are posted and return a handle that
 * removes them.
 */
package com.telvoro.sdk

import android.os.Handler
import android.os.Looper
import com.telvoro.sdk.core.Cancellable
import com.telvoro.sdk.core.Scheduler

/**
 * [Scheduler] backed by a [Handler], by default one on the main looper.
 *
 * @param handler the handler tasks are posted to.
 */
class HandlerScheduler(
    private val handler: Handler = Handler(Looper.getMainLooper())
) : Scheduler {

    override fun post(task: Runnable) {
        // Run inline when already on the handler's thread; otherwise hop onto its looper.
        if (Looper.myLooper() == handler.looper) task.run() else handler.post(task)
    }

    override fun postDelayed(task: Runnable, delayMs: Long): Cancellable {
        handler.postDelayed(task, delayMs)
        // removeCallbacks removes every pending post of this same Runnable instance, including
        // posts made by other postDelayed calls.
        return Cancellable { handler.removeCallbacks(task) }
    }
}
