package com.telvoro.sdk.core

/** One step of an Inspector entry. */
data class InspectorStep(
    val network: String,
    val lineId: Long,
    /** Step result. */
    val result: String,
    val ms: Long,
)
