/*
 * Detects shakes from the accelerometer and calls a callback. Call start() to register and stop()
 * to unregister.
 */
package com.telvoro.sdk

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Simple accelerometer shake detector. Fires after two strong shakes less than a second apart. */
internal class ShakeDetector(context: Context, private val onShake: () -> Unit) : SensorEventListener {
    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var last = 0L
    private var count = 0

    fun start() {
        // On devices with no accelerometer or sensor service, start() registers nothing and no
        // shake is ever reported.
        val acc = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() = sm?.unregisterListener(this)

    override fun onSensorChanged(e: SensorEvent) {
        // Total acceleration in multiples of gravity. For a reading of (20, 15, 10), sqrt(725) ≈
        // 26.9, divided by 9.81 gives about 2.74.
        val g = Math.sqrt((e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]).toDouble()).toFloat() / SensorManager.GRAVITY_EARTH
        if (g < 2.7f) return
        val now = System.currentTimeMillis()
        // A strong reading within 1000 ms of the previous one extends the run. A later one starts
        // a new run at 1.
        count = if (now - last < 1000) count + 1 else 1
        last = now
        // Resetting to 0 means a third quick reading starts a new run rather than firing again.
        if (count >= 2) { count = 0; onShake() }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
