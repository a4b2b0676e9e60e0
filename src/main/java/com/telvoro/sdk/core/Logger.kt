/*
 * The SDK's logging seam: the core logs through it without knowing the platform. NONE drops
 * everything.
 */
package com.telvoro.sdk.core

/** Receives SDK log messages at a [Level]. */
interface Logger {
    /** Severity, lowest first, so levels compare by ordinal. */
    enum class Level { DEBUG, INFO, WARN, ERROR }

    fun log(level: Level, message: String)

    companion object {
        /** Discards every message. */
        val NONE: Logger = object : Logger {
            override fun log(level: Level, message: String) {}
        }
    }
}
