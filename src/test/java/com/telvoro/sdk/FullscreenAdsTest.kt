/*
 * Loads each full-screen format through its public load call, shows it and drives the overlay
 * activity that show starts. Each test then checks the FullScreenContentCallback events, the
 * server beacons and any rewards. The overlay is built from the intent that the host activity last
 * started. Its views are found by position in the content root: child 0 is the creative, child 2
 * the close control and child 3 the reward note. The interstitial test also checks that a shown ad
 * cannot be shown again and that an immediate new load is refused; the two rewarded formats share
 * one helper.
 */
package com.telvoro.sdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telvoro.sample.MainActivity
import com.telvoro.sdk.core.AdValue
import com.telvoro.sdk.core.RequestConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL

/** The four full-screen formats, from load through the overlay activity to the server and back. */
class FullscreenAdsTest : SdkTest() {
    /**
     * Callback events in the order they arrive; the tests compare this list, or its last entry,
     * with the expected sequence.
     */
    private val events = mutableListOf<String>()
    private val callback = object : FullScreenContentCallback {
        override fun onAdShowed() { events += "showed" }
        override fun onAdImpression() { events += "impression" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onAdFailedToShow(error: TelvoRoError) { events += "failed ${error.code}" }
    }
    /**
     * Lazy, so the host activity is built on first use inside a test.
     */
    private val host: Activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Test
    fun interstitialShowsOnceReportsToServerAndPacesTheNextLoad() {
        TelvoRo.setRequestConfiguration(RequestConfig()) // a paid, non-test ad
        val ad = load<TelvoRoInterstitialAd> { TelvoRoInterstitialAd.load(host, "pk_inter", it) }
        val paid = mutableListOf<AdValue>()
        ad.fullScreenContentCallback = callback
        ad.onPaidEventListener = OnPaidEventListener { paid += it }
        ad.show(host)
        // Builds the overlay activity from the intent that show started on the host.
        val overlay = overlay()
        awaitRequest("GET /v1/t/viewable")
        assertEquals(listOf(AdValue(1500, "USD", AdValue.Precision.ESTIMATED)), paid)

        // Clicking the creative starts a browser intent whose URL points at the server's
        // click-tracking path.
        content(overlay).getChildAt(0).performClick()
        val browser = shadowOf(overlay.get()).nextStartedActivity.dataString!!
        assertTrue(browser, browser.startsWith(server.url() + "/v1/t/click"))
        (URL(browser).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.responseCode
        // The line above fetches the click URL without following redirects, so the server records
        // the click; this waits for that record.
        awaitRequest("GET /v1/t/click")
        closeControl(overlay).performClick()
        assertEquals(listOf("showed", "impression", "clicked", "dismissed"), events)
        assertTrue(overlay.get().isFinishing)

        // A second show of the same ad opens no overlay and reports onAdFailedToShow with code 8.
        ad.show(host)
        assertEquals("failed 8", events.last())
        // A new load for the same placement right after the show is refused with PACED.
        assertEquals(TelvoRoError.PACED, loadError { TelvoRoInterstitialAd.load(host, "pk_inter", it) }.code)
    }

    @Test
    fun rewardedGrantsTheRewardAfterTheServerConfirms() =
        rewarded { TelvoRoRewardedAd.load(host, "pk_rewarded", it) }

    @Test
    fun rewardedInterstitialGrantsTheReward() =
        rewarded<TelvoRoRewardedInterstitialAd> { TelvoRoRewardedInterstitialAd.load(host, "pk_rewarded_inter", it) }

    @Test
    fun appOpenShowsWithContinueToApp() {
        val ad = load<TelvoRoAppOpenAd> { TelvoRoAppOpenAd.load(host, "pk_app_open", it) }
        ad.fullScreenContentCallback = callback
        ad.show(host)
        val overlay = overlay()
        awaitRequest("GET /v1/t/impression")
        assertEquals("Continue to app", closeControl(overlay).text.toString())
        closeControl(overlay).performClick()
        assertEquals(listOf("showed", "impression", "dismissed"), events)
    }

    /**
     * Shared by both rewarded formats; A is bounded by TelvoRoRewardedAd, and the
     * rewarded-interstitial ad type-checks against that bound.
     */
    private fun <A : TelvoRoRewardedAd> rewarded(loader: (AdLoadCallback<A>) -> Unit) {
        val ad = load(loader)
        val rewards = mutableListOf<RewardItem>()
        ad.fullScreenContentCallback = callback
        // These options reach the reward beacon: the user id arrives URL-encoded as uid=user%201
        // and the custom data as cd.
        ad.setServerSideVerificationOptions("user 1", "cd-1")
        ad.show(host) { rewards += it }
        val overlay = overlay()
        overlay.get().onBackPressed() // held back by the countdown
        val note = content(overlay).getChildAt(3) as TextView
        assertEquals(View.GONE, note.visibility) // the test creative shows the watch note itself
        assertEquals(listOf("showed"), events.filter { it != "impression" })
        awaitRequest("GET /v1/t/reward", "uid=user%201", "cd=cd-1")
        // waitFor keeps the main looper running, so the reward callback can arrive after the
        // beacon.
        waitFor("the reward") { rewards.isNotEmpty() }
        assertEquals(listOf(RewardItem("coins", 10)), rewards)
        // After the reward, the note is visible with its text; comparing a pair checks both in one
        // assertion.
        assertEquals(View.VISIBLE to "Reward earned", note.visibility to note.text.toString())
        // Once the reward is granted, back closes the overlay, and the last event is
        // onAdDismissed.
        overlay.get().onBackPressed()
        assertEquals("dismissed", events.last())
    }

    private fun overlay(): ActivityController<TelvoRoFullscreenActivity> =
        Robolectric.buildActivity(TelvoRoFullscreenActivity::class.java, shadowOf(host).nextStartedActivity).setup()

    private fun content(o: ActivityController<TelvoRoFullscreenActivity>) =
        o.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /**
     * The close control is the content root's third child; the app-open test also reads its text.
     */
    private fun closeControl(o: ActivityController<TelvoRoFullscreenActivity>): TextView =
        content(o).let { it.getChildAt(2) as TextView }
}
