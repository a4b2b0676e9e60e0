/*
 * Shows a dialog that lists the engine's recorded ad requests and lets the user share the full
 * report, but only when the debug inspector is active for this device. Shake-to-open keeps at most
 * one detector, and when it fires it opens the dialog on the current activity's UI thread.
 */
package com.telvoro.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.telvoro.sdk.core.DebugInspector

/**
 * In-app Ad Inspector. Shake-to-open can be switched on and off with [syncShake].
 */
public object Inspector {

    private var shake: ShakeDetector? = null

    /** Show the inspector on top of [activity]. No-op unless the debug inspector is active for this device. */
    public fun open(activity: Activity) {
        // Returns without doing anything when the SDK has no engine yet.
        val engine = TelvoRo.engine ?: return
        if (!DebugInspector.active(engine.config, TelvoRo.testDeviceHash)) return

        val inspector = engine.inspector
        val records = inspector.getAll()
        // Each record's summary lines are joined into one multi-line dialog row, and an empty
        // record list shows a single placeholder row.
        val lines = records.map { inspector.summary(it).joinToString("\n") }.ifEmpty { listOf("No ad requests yet.") }

        AlertDialog.Builder(activity)
            .setTitle("TelvoRo Ad Inspector")
            .setItems(lines.toTypedArray(), null)
            .setPositiveButton("Share report") { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType("application/json")
                    .putExtra(Intent.EXTRA_TEXT, inspector.report())
                activity.startActivity(Intent.createChooser(send, "Share Ad Inspector report"))
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /** Enable/disable shake-to-open. */
    public fun syncShake(context: Context, enabled: Boolean) {
        // Enabling twice keeps the existing detector. Disabling stops it and drops it, so a later
        // enable creates a fresh one.
        if (enabled && shake == null) {
            shake = ShakeDetector(context) {
                // Nothing opens if there is no current activity when the shake fires.
                TelvoRo.currentActivity?.let { a -> a.runOnUiThread { open(a) } }
            }.also { it.start() }
        } else if (!enabled) {
            shake?.stop(); shake = null
        }
    }
}
