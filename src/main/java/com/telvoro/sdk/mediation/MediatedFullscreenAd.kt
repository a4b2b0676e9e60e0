/*
 * A loaded fullscreen ad, shown on an activity and reporting through the events given to show.
 */
package com.telvoro.sdk.mediation

import android.app.Activity

/** Fullscreen or rewarded unit ready to show. */
interface MediatedFullscreenAd {
    fun show(activity: Activity, events: MediatedAdEvents)
    fun destroy()
}
