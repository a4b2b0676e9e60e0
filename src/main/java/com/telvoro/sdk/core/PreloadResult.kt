/*
 * Failed is typed with Nothing, so it is a PreloadResult of any ad type.
 */
package com.telvoro.sdk.core

/** Outcome of one slot refill attempt. */
sealed class PreloadResult<out T> {
    data class Loaded<T>(val ad: T, val serverExpiresAtMs: Long? = null) : PreloadResult<T>()
    data class Failed(val error: LoadError) : PreloadResult<Nothing>()
}
