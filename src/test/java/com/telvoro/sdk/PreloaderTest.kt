/*
 * Starts TelvoRoPreloader for one placement and counts listener events: each preloaded ad adds
 * one, and taking an ad out leads to a refill. A no-fill placement, with the SDK restarted without
 * SampleApp's adapter, is reported once with a retry delay.
 */
package com.telvoro.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** TelvoRoPreloader keeps ready ads per placement and reports its failures. */
class PreloaderTest : SdkTest() {
    private val events = mutableListOf<String>()

    /**
     * The listener is global on TelvoRoPreloader, so each test instance sets it again in init.
     */
    init {
        TelvoRoPreloader.listener = object : TelvoRoPreloader.Listener {
            override fun onAdPreloaded(placementKey: String) { events += "preloaded $placementKey" }
            override fun onAdFailedToPreload(placementKey: String, error: TelvoRoError, nextRetryMs: Long?) {
                events += "failed $placementKey ${error.code} retry=${nextRetryMs != null}"
            }
        }
    }

    @Test
    fun interstitialBufferIsPolledRefilledAndStopped() {
        TelvoRoPreloader.startInterstitial(app, "pk_pre")
        waitFor("a preloaded ad") { events.size == 1 }
        assertTrue(TelvoRoPreloader.isAdAvailable("pk_pre"))
        assertNotNull(TelvoRoPreloader.pollInterstitial("pk_pre"))
        waitFor("the refill") { events.size == 2 }
        // Polling this interstitial buffer as rewarded returns null, yet a third preloaded event
        // still follows.
        assertNull(TelvoRoPreloader.pollRewarded("pk_pre"))
        waitFor("the next refill") { events.size == 3 }
        TelvoRoPreloader.stop("pk_pre")
        // After stop no ad is available, and the events show three preloads and no failure.
        assertFalse(TelvoRoPreloader.isAdAvailable("pk_pre"))
        assertEquals(List(3) { "preloaded pk_pre" }, events)
    }

    @Test
    fun noFillIsReportedWithARetry() {
        resetSdk() // started again without SampleApp's mediation adapter
        TelvoRo.initialize(app, server.url())
        TelvoRoPreloader.startInterstitial(app, "nofill_pre")
        waitFor("the failure") { events.isNotEmpty() }
        assertEquals("failed nofill_pre ${TelvoRoError.NO_FILL} retry=true", events.single())
    }
}
