/*
 * A single-method handle through which a pending operation is cancelled.
 */
package com.telvoro.sdk.core

fun interface Cancellable {
    fun cancel()
}
