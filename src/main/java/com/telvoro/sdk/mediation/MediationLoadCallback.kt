/*
 * Generic result sink: an adapter load ends with onLoaded or onFailed.
 */
package com.telvoro.sdk.mediation

/** Receives the result of an adapter load. */
interface MediationLoadCallback<T> {
    fun onLoaded(ad: T)
    fun onFailed(message: String)
}
