/*
 * Keeps strings in a HashMap guarded by the instance lock; putting null deletes the key, so
 * getString then returns null.
 */
package com.telvoro.sdk.core

/** Потокобезопасное хранилище в памяти. */
class InMemoryStore : KeyValueStore {
    private val m = HashMap<String, String>()
    override @Synchronized fun getString(key: String): String? = m[key]
    override @Synchronized fun putString(key: String, value: String?) {
        if (value == null) m.remove(key) else m[key] = value
    }
}
