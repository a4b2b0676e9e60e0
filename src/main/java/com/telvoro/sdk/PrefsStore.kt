/*
 * Implements the SDK's key-value store on Android SharedPreferences, reading and writing string
 * values by key.
 */
package com.telvoro.sdk

import android.content.SharedPreferences
import com.telvoro.sdk.core.KeyValueStore

/** [KeyValueStore] backed by SharedPreferences. */
internal class PrefsStore(private val prefs: SharedPreferences) : KeyValueStore {
    /**
     * A missing key returns null; a value stored as another type, such as the Int 5, comes back as
     * its string form "5".
     */
    override fun getString(key: String): String? = try {
        prefs.getString(key, null)
    } catch (e: ClassCastException) {
        // Value was stored with another type: fall back to its string form.
        prefs.all[key]?.toString()
    }
    override fun putString(key: String, value: String?) {
        // A null value removes the key instead of storing null. apply() writes to disk
        // asynchronously, so the change is visible in memory at once.
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
