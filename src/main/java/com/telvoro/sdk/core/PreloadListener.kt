package com.telvoro.sdk.core

/**
 * Publisher callbacks for a preloader. Every method has a no-op default.
 */
interface PreloadListener<T> {
    /** A preloaded ad expired unshown. */
    fun onAdExpired(ad: T) {}

    /** An ad has been preloaded. */
    fun onAdPreloaded(ad: T) {}

    /** A preload attempt failed; `nextRetryMs` is the retry delay, if any. */
    fun onAdFailedToPreload(error: LoadError, nextRetryMs: Long?) {}
}
