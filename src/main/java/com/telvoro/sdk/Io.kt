package com.telvoro.sdk

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Shared background executors. */
internal object Io {
    /** Single background thread for sequential work. */
    val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "telvoro-io").apply { isDaemon = true; priority = 4 }
    }

    /** Two-thread pool used for image downloads. */
    val images: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "telvoro-img").apply { isDaemon = true; priority = 4 }
    }
}
