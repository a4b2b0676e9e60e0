/*
 * Writes SDK messages to logcat under one tag and drops those below a level that can be changed at
 * runtime.
 */
package com.telvoro.sdk

import android.util.Log
import com.telvoro.sdk.core.Logger

/** Logger backed by Android logcat. */
public object LogcatLogger : Logger {
    public const val TAG: String = "TelvoRo"

    /**
     * Volatile, so a level set on one thread is seen by logging threads. Levels compare by enum
     * ordinal, so INFO drops DEBUG.
     */
    @Volatile public var minLevel: Logger.Level = Logger.Level.INFO

    override fun log(level: Logger.Level, message: String) {
        if (level.ordinal < minLevel.ordinal) return
        when (level) {
            Logger.Level.DEBUG -> Log.d(TAG, message)
            Logger.Level.INFO -> Log.i(TAG, message)
            Logger.Level.WARN -> Log.w(TAG, message)
            Logger.Level.ERROR -> Log.e(TAG, message)
        }
    }
}
