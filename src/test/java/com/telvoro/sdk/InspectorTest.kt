/*
 * Tests the Ad Inspector dialog. Each test sets ANDROID_ID and restarts the SDK so that
 * TelvoRo.testDeviceHash exists, then configures a RequestConfig that turns the inspector on or
 * off and lists test device ids. Inspector.open shows a dialog only when the inspector is on and
 * this device's hash is in the list. The same setting registers or removes an accelerometer
 * listener for shake-to-open. The first test also follows the share button to a chooser intent
 * whose text is a JSON report.
 */
package com.telvoro.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.Settings
import com.telvoro.sample.MainActivity
import com.telvoro.sdk.core.RequestConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor

/** The in-app Ad Inspector: what it lists and shares, who may open it, and shake-to-open. */
class InspectorTest : SdkTest() {
    /** Restarts the SDK with an ANDROID_ID, so this device has a test-device hash. */
    private fun startWithDeviceId(): String {
        // A fixed ANDROID_ID gives the device a hash that the tests can put in the test-device
        // list.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "e2e-inspector-device")
        // Clears the state left by SampleApp's start, so initialize runs again and the hash
        // reflects the id set above.
        resetSdk()
        TelvoRo.initialize(app, server.url())
        return TelvoRo.testDeviceHash!!
    }

    private fun configure(enabled: Boolean, vararg devices: String) = TelvoRo.setRequestConfiguration(
        RequestConfig.Builder().setInspectorEnabled(enabled).setTestDeviceIds(devices.toList()).build(),
    )

    private fun activity(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun listsRequestsWithServerTraceAndSharesAReportWithoutTheUserKey() {
        configure(true, startWithDeviceId())
        val a = activity()
        var loaded = false
        TelvoRoInterstitialAd.load(a, "pk_inspector", object : AdLoadCallback<TelvoRoInterstitialAd> {
            override fun onAdLoaded(ad: TelvoRoInterstitialAd) { loaded = true }
            override fun onAdFailedToLoad(error: TelvoRoError) {}
        }, mediationEnabled = false)
        waitFor("interstitial loaded") { loaded }
        // With this device listed and the inspector on, the ad request carries debug=1 and still
        // includes uk.
        assertTrue(awaitRequest("GET /v1/ad?key=pk_inspector", "debug=1").contains("uk="))
        // The row checked below expects a line from the server's trace, so the trace request is
        // awaited first.
        awaitRequest("GET /v1/debug/trace/")

        Inspector.open(a)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // single() fails unless exactly one request row is listed; its first line gives the
        // placement and outcome before " in ".
        val row = shadowOf(dialog).items.map { it.toString() }.single()
        val lines = row.lines()
        assertEquals("pk_inspector: filled", lines[0].substringBefore(" in "))
        assertTrue(row, lines.any { it.startsWith("ok auction") })

        // The positive button shares the report; idling the looper lets the chooser start.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val report = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report, report.startsWith("{") && "\"placement\":\"pk_inspector\"" in report && "ok auction" in report)
        // The report names the placement and holds the trace lines but has no uk key.
        assertFalse(report, "\"uk\"" in report)
    }

    @Test
    fun opensOnlyWhenEnabledForThisDevice() {
        val hash = startWithDeviceId()
        val a = activity()
        // With the inspector on but only an id that is not this device's hash listed, no dialog
        // may appear.
        configure(true, "0123456789ABCDEF0123456789ABCDEF")
        Inspector.open(a)
        assertNull("device not registered", ShadowAlertDialog.getLatestAlertDialog())
        configure(false, hash)
        Inspector.open(a)
        assertNull("inspector off", ShadowAlertDialog.getLatestAlertDialog())
        configure(true, hash)
        Inspector.open(a)
        assertNotNull("enabled for this device", ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun shakeToOpenFollowsInspectorEnabled() {
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        // The accelerometer is added before the SDK restarts, so the shake listener has a sensor
        // to register on.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sm.addSensor(accelerometer)
        val hash = startWithDeviceId()
        val a = activity()
        // Before any configuration turns the inspector on, no sensor listener is registered.
        assertTrue(sm.listeners.isEmpty())
        // Sends the same large reading twice; the dialog that follows shows the inspector counts
        // this as a shake.
        fun shake() = repeat(2) {
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(20f, 15f, 10f)).build())
        }

        configure(true, hash)
        // Turning the inspector on for this device registers exactly one listener.
        assertEquals(1, sm.listeners.size)
        shake()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // No loads ran in this test, so the dialog lists a single placeholder row.
        assertEquals("No ad requests yet.", shadowOf(dialog).items.single().toString())

        configure(false, hash)
        // Turning the inspector off removes the listener again.
        assertTrue(sm.listeners.isEmpty())
    }
}
