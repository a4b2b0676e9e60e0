package com.telvoro.sdk.core

/** Result of one waterfall line's load. */
sealed class LineResult<out T> {
    data class Loaded<T>(val ad: T) : LineResult<T>()
    data class Failed(val reason: String) : LineResult<Nothing>()
}
