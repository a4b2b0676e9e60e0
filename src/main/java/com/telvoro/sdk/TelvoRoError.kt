/*
 * Carries an SDK error as an integer code, a message and an optional retry delay. Core load errors
 * are converted through of. fromResult and fromChain ask ErrorCode for a LoadError and fall back
 * to an INTERNAL error when it returns none. codeName and isRetryable are looked up from ErrorCode
 * by code each time they are read.
 */
package com.telvoro.sdk

import com.telvoro.sdk.core.AdResult
import com.telvoro.sdk.core.ChainResult
import com.telvoro.sdk.core.ErrorCode
import com.telvoro.sdk.core.LoadError

/**
 * Unified SDK error with a stable integer code.
 */
data class TelvoRoError @JvmOverloads constructor(
    val code: Int,
    val message: String,
    /** Milliseconds until a retry may succeed, when known. */
    val retryAfterMs: Long? = null,
) {
    companion object {
        /** An internal failure. */
        const val INTERNAL = 0
        /** The request was invalid. */
        const val INVALID_REQUEST = 1
        /** Connectivity failure. */
        const val NETWORK = 2
        /** No creative available for this placement. */
        const val NO_FILL = 3
        /** Held back by pacing. */
        const val PACED = 4
        /** Tried to show before the ad was ready. */
        const val NOT_READY = 5
        /** The ad expired before it was shown. */
        const val EXPIRED = 6
        /** initialize() was not called. */
        const val NOT_INITIALIZED = 7
        /**
         * One shared instance is reused for every not-initialised failure; as a data class it
         * equals any new instance with the same code, message and delay.
         */
        internal val notInitialized = TelvoRoError(NOT_INITIALIZED, "call TelvoRo.initialize() first")

        /** The ad was already shown. */
        const val ALREADY_SHOWN = 8
        /** The caller hit the rate limit; see [TelvoRoError.retryAfterMs]. */
        const val RATE_LIMITED = 9
        /** Any other server error. */
        const val SERVER_ERROR = 10
        /** Malformed server response. */
        const val BAD_RESPONSE = 11

        internal fun of(e: LoadError) = TelvoRoError(e.code, e.message, e.retryAfterMs)

        internal fun fromResult(r: AdResult): TelvoRoError =
            ErrorCode.fromResult(r)?.let { of(it) }
                ?: TelvoRoError(INTERNAL, "unexpected fill")

        internal fun fromChain(r: ChainResult<*>): TelvoRoError =
            ErrorCode.fromChain(r)?.let { of(it) }
                ?: TelvoRoError(INTERNAL, "unexpected result")
    }

    val codeName: String get() = ErrorCode.name(code)

    val isRetryable: Boolean get() = ErrorCode.isRetryable(code)

    /**
     * Prints the numeric code, then codeName, then the message; retryAfterMs is left out of the
     * text.
     */
    override fun toString(): String = "TelvoRoError($code $codeName: $message)"
}
