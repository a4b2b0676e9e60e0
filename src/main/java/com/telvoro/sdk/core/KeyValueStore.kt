/*
 * The SDK's persistence seam: string values by key, where storing null removes the key. Longs are
 * kept as their decimal strings on top of the two string calls.
 */
package com.telvoro.sdk.core

/** Persistent string store. */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)

    /** The stored value as a Long; null when missing or not a number. */
    fun getLong(key: String): Long? = getString(key)?.toLongOrNull()

    fun putLong(key: String, value: Long) = putString(key, value.toString())
}
