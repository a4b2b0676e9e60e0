/*
 * Checks app-event tracking end to end under Robolectric. Before each test, tracking starts with a
 * pixel id pointed at the test server's URL. Each test then launches an activity or calls the
 * tracker, and waits for a POST to /v1/px whose JSON body holds the expected fields.
 */
package com.telvoro.sdk

import android.content.Intent
import android.net.Uri
import com.telvoro.sample.MainActivity
import com.telvoro.sdk.core.AppEvent
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** App-event tracking through the entry object: opens, orders and deep-link click ids. */
class TrackingTest : SdkTest() {
    @Before
    fun startTracking() = TelvoRo.startAppTracking(app, "hzp_1_abcdefghijkl", server.url())

    /**
     * Waits for a tracking POST whose body contains every given fragment, and returns the matched
     * request text, which the consent test searches for the click key.
     */
    private fun awaitPx(vararg parts: String) = awaitRequest("POST /v1/px ", *parts)

    @Test
    fun firstActivityStartSendsAnOpen() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitPx("\"pid\":\"hzp_1_abcdefghijkl\"", "\"ev\":\"open\"", "\"src\":\"app\"")
    }

    @Test
    fun orderPostsValueInMicrosAndCurrency() {
        // The value 12.50 must be sent as 12.50 × 1,000,000 = 12500000 micros, next to the
        // currency code.
        TelvoRo.appTracker()!!.track(AppEvent.ORDER, "12.50", "USD", "order-1")
        awaitPx("\"ev\":\"order\"", "\"eid\":\"order-1\"", "\"value\":\"12500000\"", "\"cur\":\"USD\"")
    }

    @Test
    fun deepLinkClickIdIsAttachedUntilConsentIsWithdrawn() {
        val click = "3f2a9c4e-8b1d-4e6f-9a7c-0d5e1b2c3a4f"
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/x?hz_click_id=$click"))
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        val tracker = TelvoRo.appTracker()!!

        tracker.track(AppEvent.SIGN_UP, eventId = "signup-1")
        awaitPx("\"eid\":\"signup-1\"", "\"click\":\"$click\"")

        tracker.setConsent(false)
        tracker.track(AppEvent.SIGN_UP, eventId = "signup-2")
        // After consent is withdrawn, the same click id read from the deep link must no longer
        // appear in the body.
        assertFalse(awaitPx("\"eid\":\"signup-2\"").contains("click"))
    }
}
