package com.telvoro.sdk.core

/**
 * Result of the reward completion beacon: its `outcome` and `ssv` value.
 */
data class RewardBeaconResult(
    val outcome: String,
    val ssv: String,
)
