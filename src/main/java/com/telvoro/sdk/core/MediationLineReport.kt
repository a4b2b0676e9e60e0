package com.telvoro.sdk.core

/** One aggregated mediation-line tick. */
data class MediationLineReport(
    val lineId: Long,
    val requests: Int,
    val impressions: Int,
    /** floor/avg ECPM in micros. */
    val ecpmMicros: Long,
    val currency: String,
)
