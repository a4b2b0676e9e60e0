/*
 * Functional interface, so a lambda can receive each earned reward item.
 */
package com.telvoro.sdk

public fun interface OnUserEarnedRewardListener {
    public fun onUserEarnedReward(reward: RewardItem)
}
