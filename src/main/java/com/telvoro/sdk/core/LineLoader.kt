package com.telvoro.sdk.core

/** Loads one network's ad for a waterfall line. */
interface LineLoader<T> {
    /** Requests an ad for [line]; [done] receives the result once. */
    fun load(line: MediationLine, done: (LineResult<T>) -> Unit)

    /** Releases an ad that was loaded but will not be shown. */
    fun discard(ad: T)
}
