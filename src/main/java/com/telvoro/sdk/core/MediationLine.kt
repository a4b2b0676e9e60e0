package com.telvoro.sdk.core

/** One line of a mediation waterfall: which network to ask, with which unit id, in what position. */
data class MediationLine(
    val id: Long,
    val network: String,
    val networkUnitId: String,
    val floorCpmMicros: Long,
    val position: Int,
)
