/*
 * Concurrent map of fullscreen sessions keyed by ad id; a null id reads as absent and removes
 * nothing.
 */
package com.telvoro.sdk

import java.util.concurrent.ConcurrentHashMap

/** adId → session. */
internal object FullscreenSessions {
    private val sessions = ConcurrentHashMap<String, FullscreenSession>()

    fun put(s: FullscreenSession) {
        sessions[s.ad.id] = s
    }

    fun get(id: String?): FullscreenSession? = id?.let { sessions[it] }

    fun remove(id: String?) {
        id?.let { sessions.remove(it) }
    }
}
