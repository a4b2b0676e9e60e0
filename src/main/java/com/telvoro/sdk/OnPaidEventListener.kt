/*
 * Single-method interface, so a Kotlin lambda can act as listener.
 */
package com.telvoro.sdk

import com.telvoro.sdk.core.AdValue

/** Called with the value of a paid ad event. */
public fun interface OnPaidEventListener {
    public fun onPaidEvent(value: AdValue)
}
