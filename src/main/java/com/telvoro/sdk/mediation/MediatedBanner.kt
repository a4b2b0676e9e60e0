/*
 * Wraps an adapter's loaded banner as a view, released through destroy.
 */
package com.telvoro.sdk.mediation

import android.view.View

/** Banner view provided by an adapter for in-line display. */
interface MediatedBanner {
    val view: View
    fun destroy()
}
