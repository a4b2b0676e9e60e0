/*
 * Holds one pending app event and converts it to and from a map with short keys, so the queue can
 * store it and read it back. toMap writes atMs under "at" and attempts under "n", and from reads
 * those same keys.
 */
package com.telvoro.sdk.core

/**
 * A typed app event waiting to be reported, identified by its `eid`.
 * Persisted as a plain map ([toMap]/[from]).
 */
data class QueuedAppEvent(
    val ev: String,
    val eid: String,
    val click: String?,
    val value: String?,
    val cur: String?,
    val atMs: Long,
    val attempts: Int = 0,
) {
    /** Stable JSON-shaped map for the queue's key-value persistence. */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "ev" to ev,
        "eid" to eid,
        "click" to click,
        "value" to value,
        "cur" to cur,
        "at" to atMs,
        "n" to attempts,
    )

    /**
     * If the "at" or "n" lookups give null, from falls back to 0 instead of dropping the record.
     */
    companion object {
        /** Null when `ev` or `eid` is missing. */
        fun from(m: Map<String, Any?>): QueuedAppEvent? {
            return QueuedAppEvent(
                ev = m.str("ev") ?: return null,
                eid = m.str("eid") ?: return null,
                click = m.str("click"),
                value = m.str("value"),
                cur = m.str("cur"),
                atMs = m.long("at") ?: 0L,
                attempts = m.int("n") ?: 0,
            )
        }
    }
}
