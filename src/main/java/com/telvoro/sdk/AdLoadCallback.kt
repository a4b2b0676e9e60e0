/*
 * Generic callback that receives either the loaded ad of type T or an error.
 */
package com.telvoro.sdk

/** Loaded-or-failed callback. */
interface AdLoadCallback<in T> {
    fun onAdLoaded(ad: T)
    fun onAdFailedToLoad(error: TelvoRoError)
}
