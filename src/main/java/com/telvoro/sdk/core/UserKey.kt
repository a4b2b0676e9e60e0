/*
 * Pairs a user key string with the source it came from.
 */
package com.telvoro.sdk.core

/** A user key and where it came from. */
data class UserKey(val value: String, val source: Source) {
    enum class Source { HASHED_GAID, INSTALL_ID }
}
