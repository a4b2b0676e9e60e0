package com.telvoro.sdk.core

/** Один вход журнала Inspector. */
data class InspectorEntry(
    /** Placement key of the request. */
    val placementKey: String,
    /** Request start time, ms. */
    val at: Long,
    /** Request parameters. */
    val params: Map<String, String>,
    /** Total duration, ms. */
    val ms: Long,
    /** Overall result. */
    val result: String,
    /** Trace header of the request, if any. */
    val traceHeader: String?,
    /** Server trace, once received. */
    var serverTrace: Map<String, Any?>? = null,
    /** Steps of the request. */
    val steps: MutableList<InspectorStep> = mutableListOf(),
)
