/*
 * Holds an ad's tracking strings. Impression and viewable are required; click and rewardComplete
 * may be null.
 */
package com.telvoro.sdk.core

data class Tracking(
    val impression: String,
    val viewable: String,
    val click: String?,
    val rewardComplete: String?,
)
