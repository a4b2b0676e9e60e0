package com.telvoro.sdk

/**
 * What filled an ad request: the `network` tag and the [mediationLineId] of the mediation line,
 * or null when there is none.
 */
data class AdSourceInfo(val network: String, val mediationLineId: Long?)
