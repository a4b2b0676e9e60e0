package com.telvoro.sdk.core

/**
 * A typed reward: its type, the amount, and whether server-side verification
 * applies.
 */
data class RewardInfo(
    val type: String?,
    val amount: Long?,
    val ssv: Boolean,
)
