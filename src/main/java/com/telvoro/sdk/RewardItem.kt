/*
 * A reward described by a type label and an amount.
 */
package com.telvoro.sdk

data class RewardItem(val type: String, val amount: Int)
