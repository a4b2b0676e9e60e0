/*
 * Places banner views in a vertical LinearLayout in the host activity and loads a native ad. The
 * tests then check listener events, the rendered views, click URLs and, for banners, the
 * auto-refresh timer, which is driven by advancing the main looper's clock. Views are found by
 * child index: a banner's first child is a FrameLayout holding an ImageView and then a TextView
 * label.
 */
package com.telvoro.sdk

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telvoro.sample.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Banner and native ads from the ad-server stand-in, rendered in an activity. */
class InlineAdsTest : SdkTest() {
    private val events = mutableListOf<String>()
    private val listener = object : BannerAdListener {
        override fun onAdLoaded() { events += "loaded" }
        override fun onAdFailedToLoad(error: TelvoRoError) { events += "failed ${error.code}" }
        override fun onAdImpression() { events += "impression" }
        override fun onAdClicked() { events += "clicked" }
    }
    private val host: Activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Test
    fun bannerRendersCountsAndRefreshesOnlyWhenAutoRefreshIsOn() {
        val column = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        host.setContentView(column)
        val banner = TelvoRoBannerView(host).apply { setPlacementKey("pk_banner"); setListener(listener) }
        // This second banner has auto-refresh off, so after the clock advance it has made one
        // request while the first banner has made two.
        val still = TelvoRoBannerView(host).apply { setPlacementKey("pk_still"); setAutoRefreshEnabled(false) }
        column.addView(banner)
        column.addView(still)
        banner.loadAd()
        still.loadAd()
        // By the time the viewable beacon arrives, loaded and then impression have reached the
        // listener, in that order.
        awaitRequest("GET /v1/t/viewable")
        assertEquals(listOf("loaded", "impression"), events)
        val shown = banner.getChildAt(0) as FrameLayout
        val picture = shown.getChildAt(0) as ImageView
        // The picture loads separately from the ad, so its drawable is awaited before the label is
        // checked.
        waitFor("the picture") { picture.drawable != null }
        assertEquals("Test ad", (shown.getChildAt(1) as TextView).text.toString())
        // The banner's laid-out height is expected to be 50.
        assertEquals(50, banner.height)

        banner.getChildAt(0).performClick()
        assertEquals("clicked", events.last())
        assertTrue(shadowOf(host).nextStartedActivity.dataString!!.startsWith(server.url() + "/v1/t/click"))

        // Moves the main looper's clock on by 31 seconds so the refresh timer scheduled on it can
        // fire; the refresh request itself is then awaited.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor("the refresh") { requests("GET /v1/ad?key=pk_banner").size == 2 }
        assertEquals(1, requests("GET /v1/ad?key=pk_still").size)
    }

    @Test
    fun nativeAdGivesItsAssetsAndSendsBeaconsForItsView() {
        val ad = load<TelvoRoNativeAd> { TelvoRoNativeAd.load(host, "pk_native", it) }
        assertEquals("Your TelvoRo code works", ad.headline)
        assertEquals("Visit TelvoRo", ad.callToAction)
        assertEquals("Test ad", ad.adChoicesLabel)
        assertEquals(server.url() + "/v1/creative.png", ad.imageUrl)

        val container = FrameLayout(host)
        host.setContentView(container)
        ad.listener = listener
        // After registerView the container sends the viewable beacon, and a click on it reaches
        // the listener and opens the click URL.
        ad.registerView(container)
        awaitRequest("GET /v1/t/viewable")
        container.performClick()
        assertEquals(listOf("impression", "clicked"), events)
        assertTrue(shadowOf(host).nextStartedActivity.dataString!!.startsWith(server.url() + "/v1/t/click"))
    }
}
