package com.telvoro.sdk

import com.telvoro.sdk.core.AdFormat
import com.telvoro.sdk.core.AdResponse
import com.telvoro.sdk.core.ImpressionBeacons

/** State of one fullscreen ad being shown. */
internal class FullscreenSession(
    val ad: AdResponse,
    val beacons: ImpressionBeacons,
    val format: AdFormat,
    val placementKey: String,
    val callback: FullScreenContentCallback?,
    val rewardListener: OnUserEarnedRewardListener?,
    val userId: String?,
    val customData: String?,
)
