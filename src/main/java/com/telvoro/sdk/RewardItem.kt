/*
 * A reward described by a type label and an amount.
 */
package com.telvoro.sdk

import com.telvoro.sdk.core.RewardInfo

data class RewardItem(val type: String, val amount: Int)

/** The reward an ad grants: "reward" and 1 stand in for a type or amount the server leaves out. */
internal fun RewardInfo?.toRewardItem() = RewardItem(this?.type ?: "reward", (this?.amount ?: 1L).toInt())
