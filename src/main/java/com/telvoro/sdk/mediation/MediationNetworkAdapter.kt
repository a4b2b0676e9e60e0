/*
 * Contract each ad network integration implements so the mediator can initialise it, check format
 * support and load fullscreen or banner ads. Loads report through a MediationLoadCallback. Banners
 * receive a MediatedAdEvents at load time, while fullscreen ads receive theirs only when shown. An
 * adapter overrides just the loaders it serves, and the rest fail by default.
 */
package com.telvoro.sdk.mediation

import android.content.Context
import com.telvoro.sdk.core.AdFormat

/**
 * One surface per ad network the mediator can drive.
 */
interface MediationNetworkAdapter {

    /** Identifier of the ad network this adapter drives. */
    val network: String

    /** Version of this adapter. */
    val adapterVersion: String

    /** Initialises the adapter. Does nothing by default. */
    fun initialize(context: Context, settings: MediationSettings) {}

    /** Which formats this adapter can serve. */
    fun supports(format: AdFormat): Boolean

    /** Optional fullscreen / rewarded loader. Defaults to a "not supported" failure. */
    fun loadFullscreen(
        context: Context,
        unitId: String,
        format: AdFormat,
        settings: MediationSettings,
        callback: MediationLoadCallback<MediatedFullscreenAd>,
    ) {
        // Fails at once through the callback, so a format with no override still gets a result;
        // the message joins the format's string form and network.
        callback.onFailed("$format not supported by $network")
    }

    /** Optional banner loader. Defaults to a "not supported" failure. */
    fun loadBanner(
        context: Context,
        unitId: String,
        format: AdFormat,
        settings: MediationSettings,
        events: MediatedAdEvents,
        callback: MediationLoadCallback<MediatedBanner>,
    ) {
        // Unlike the fullscreen default, this message leaves out the requested format.
        callback.onFailed("banner not supported by $network")
    }
}
