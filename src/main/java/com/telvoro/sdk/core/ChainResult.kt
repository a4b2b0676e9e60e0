/*
 * Holds one loading outcome: a direct ad, a mediated ad with its line, no fill with the last
 * error, or paced with the remaining wait.
 */
package com.telvoro.sdk.core

sealed class ChainResult<out T> {
    data class TelvoRo(val ad: AdResponse) : ChainResult<Nothing>()

    data class Mediated<out T>(val line: MediationLine, val ad: T) : ChainResult<T>()

    data class NoFill(val lastError: AdResult.Error?, val mediationAllowed: Boolean?) : ChainResult<Nothing>()

    data class Paced(val remainingMs: Long) : ChainResult<Nothing>()
}
