package com.telvoro.sdk.core

/** A failed load: an [ErrorCode] value, a message and, when known, the delay before a retry. */
data class LoadError(val code: Int, val message: String, val retryAfterMs: Long?) {
    /** Whether a later retry may succeed, as [ErrorCode.isRetryable] classifies the code. */
    val retryable: Boolean get() = ErrorCode.isRetryable(code)
}
