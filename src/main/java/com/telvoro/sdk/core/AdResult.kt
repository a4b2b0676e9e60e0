package com.telvoro.sdk.core

/**
 * Outcome of an ad request.
 */
sealed class AdResult {
    /** A creative was returned and is ready to render. */
    data class Filled(val ad: AdResponse) : AdResult()

    /** The server has no ad for this request (HTTP 204). Not a failure. */
    object NoFill : AdResult()

    /** The request was refused by pacing; [remainingMs] until the next one is allowed. */
    data class Paced(val remainingMs: Long) : AdResult()

    /** A genuine error (bad key, network, malformed response). */
    data class Error(val code: Int, val message: String) : AdResult()
}
