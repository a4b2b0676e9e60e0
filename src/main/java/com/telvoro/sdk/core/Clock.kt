/*
 * Supplies the current time in milliseconds; SYSTEM reads the wall clock, and callers may inject
 * another.
 */
package com.telvoro.sdk.core

fun interface Clock {
    fun nowMs(): Long

    companion object {
        val SYSTEM: Clock = Clock { System.currentTimeMillis() }
    }
}
