/*
 * Maps server results and mediation outcomes to stable integer error codes with a message and an
 * optional retry delay in milliseconds. fromChain delegates to fromResult when a no-fill chain
 * carries its last error. isRetryable and name classify the resulting codes.
 */
package com.telvoro.sdk.core

/**
 * The error taxonomy mapped from server responses + local conditions. Stable integer codes the
 * listener reports. Pure — [fromChain]/[fromResult] need no device.
 */
object ErrorCode {
    const val INTERNAL = 0
    const val INVALID_REQUEST = 1
    const val NETWORK = 2
    const val NO_FILL = 3
    const val PACED = 4
    const val NOT_READY = 5
    const val EXPIRED = 6
    const val NOT_INITIALIZED = 7
    const val ALREADY_SHOWN = 8
    const val RATE_LIMITED = 9
    const val SERVER_ERROR = 10
    const val BAD_RESPONSE = 11

    /**
     * Any code outside 0 to 11 is named "UNKNOWN".
     */
    fun name(code: Int): String = when (code) {
        INTERNAL -> "INTERNAL"; INVALID_REQUEST -> "INVALID_REQUEST"; NETWORK -> "NETWORK"
        NO_FILL -> "NO_FILL"; PACED -> "PACED"; NOT_READY -> "NOT_READY"; EXPIRED -> "EXPIRED"
        NOT_INITIALIZED -> "NOT_INITIALIZED"; ALREADY_SHOWN -> "ALREADY_SHOWN"; RATE_LIMITED -> "RATE_LIMITED"
        SERVER_ERROR -> "SERVER_ERROR"; BAD_RESPONSE -> "BAD_RESPONSE"; else -> "UNKNOWN"
    }

    /**
     * Only INVALID_REQUEST, NOT_READY, EXPIRED, NOT_INITIALIZED and ALREADY_SHOWN, or unlisted
     * codes, are not retryable.
     */
    fun isRetryable(code: Int): Boolean = when (code) {
        NO_FILL, NETWORK, PACED, INTERNAL, SERVER_ERROR, RATE_LIMITED, BAD_RESPONSE -> true
        else -> false
    }

    /**
     * Map a single server [AdResult] to [LoadError]; null for a fill. A 4xx client error is NOT
     * retryable; 429/5xx are retryable.
     */
    fun fromResult(r: AdResult): LoadError? = when (r) {
        is AdResult.Filled -> null
        is AdResult.NoFill -> LoadError(NO_FILL, "no fill", null)
        is AdResult.Paced -> LoadError(PACED, "paced: retry in ${r.remainingMs} ms", r.remainingMs)
        is AdResult.Error -> when {
            // The negative codes are matched before the HTTP ranges: ERROR_NETWORK (-1) becomes
            // NETWORK and ERROR_BAD_RESPONSE (-2) becomes BAD_RESPONSE.
            r.code == AdServerApi.ERROR_NETWORK -> LoadError(NETWORK, r.message, null)
            r.code == AdServerApi.ERROR_BAD_RESPONSE -> LoadError(BAD_RESPONSE, r.message, null)
            // Checked before the 4xx range, so 429 becomes RATE_LIMITED with a fixed 60000 ms
            // retry hint instead of INVALID_REQUEST.
            r.code == 429 -> LoadError(RATE_LIMITED, r.message, 60_000L)
            r.code in 500..599 -> LoadError(SERVER_ERROR, r.message, null)
            // For example 404 becomes INVALID_REQUEST; codes outside every branch, such as 302,
            // fall to INTERNAL.
            r.code in 400..499 -> LoadError(INVALID_REQUEST, r.message, null)
            else -> LoadError(INTERNAL, r.message, null)
        }
    }

    /** Map a terminal mediation [ChainResult] that has no creative to [LoadError]; null if it does. */
    fun fromChain(r: ChainResult<*>): LoadError? = when (r) {
        is ChainResult.TelvoRo, is ChainResult.Mediated -> null
        is ChainResult.NoFill -> r.lastError?.let { fromResult(it) } ?: LoadError(NO_FILL, "no fill", null)
        is ChainResult.Paced -> LoadError(PACED, "paced: retry in ${r.remainingMs} ms", r.remainingMs)
    }
}
