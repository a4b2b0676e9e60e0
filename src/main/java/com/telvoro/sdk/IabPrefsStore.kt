/*
 * Exposes SharedPreferences as a read-only KeyValueStore, turning any stored value into a string.
 */
package com.telvoro.sdk

import android.content.SharedPreferences
import com.telvoro.sdk.core.KeyValueStore

/**
 * Read-only SharedPreferences-backed [KeyValueStore]: reads return any stored
 * value as a string, writes are ignored.
 */
class IabPrefsStore(private val prefs: SharedPreferences) : KeyValueStore {
    /**
     * A missing key gives null, and a stored Int 1 is returned as "1".
     */
    override fun getString(key: String): String? = prefs.all[key]?.toString()
    override fun putString(key: String, value: String?) = Unit // writes are ignored
}
