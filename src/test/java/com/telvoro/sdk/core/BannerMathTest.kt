// Banner rules: RefreshController, AdaptiveBanner sizes, CollapsibleBanner and ExpandedBannerPlan.
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test

class BannerMathTest {
    @Test
    fun refreshCountsOnlyVisibleForegroundTimeBetweenVisibleTicks() {
        // A null interval disables refresh, and 0 never fires.
        assertFalse(RefreshController(null).enabled)
        assertFalse(RefreshController(0).tick(1_000_000, true, true))
        // Periods are clamped: 5 s rises to 30 s and 500 s falls to 120 s.
        assertEquals(30_000L, RefreshController(5).periodMs)
        assertEquals(120_000L, RefreshController(500).periodMs)
        // Only time between two consecutive visible foreground ticks counts. 0→10000 adds 10000.
        // The hidden tick at 20000 and the background tick at 50000 break the chain, so
        // 10000→20000, 20000→40000, 40000→50000 and 50000→60000 add nothing. 60000→80000 then adds
        // 20000 and reaches 30000.
        val r = RefreshController(30)
        assertFalse(r.tick(0, true, true))
        assertFalse(r.tick(10_000, true, true))
        assertFalse(r.tick(20_000, false, true))
        assertFalse(r.tick(40_000, true, true))
        assertFalse(r.tick(50_000, true, false))
        assertFalse(r.tick(60_000, true, true))
        assertEquals(10_000L, r.visibleElapsedMs())
        assertTrue(r.tick(80_000, true, true))
        // Once due, tick keeps returning true, even when hidden, until reset().
        assertTrue(r.tick(80_001, false, false))
        r.reset()
        assertEquals(0L, r.visibleElapsedMs())
        // After reset, the first tick only sets a new starting point.
        assertFalse(r.tick(200_000, true, true))
    }

    @Test
    fun adaptiveSizesClampAndPickFormat() {
        // A width of 299 or a zero screen height gives no size.
        assertNull(AdaptiveBanner.anchored(299, 800))
        assertNull(AdaptiveBanner.anchored(360, 0))
        // Width 360 on an 800 dp screen gives height 56, which maps to the 320x50 format.
        val anchored = AdaptiveBanner.anchored(360, 800)!!
        assertEquals(BannerSize(360, 56, anchoredAdaptive = true), anchored)
        assertEquals(AdFormat.BANNER_320x50, anchored.getFormat())
        // At width 600, the height falls as the screen gets shorter: 90, then 60, then 50.
        assertEquals(90, AdaptiveBanner.anchored(600, 800)!!.heightDp)
        assertEquals(60, AdaptiveBanner.anchored(600, 400)!!.heightDp)
        assertEquals(50, AdaptiveBanner.anchored(600, 200)!!.heightDp)

        assertNull(AdaptiveBanner.inline(299, 250))
        // A width of 299 or a maximum height of 49 is too small for an inline size.
        assertNull(AdaptiveBanner.inline(360, 49))
        val mrec = AdaptiveBanner.inline(360, 250)!!
        assertEquals(BannerSize(360, 250, inlineAdaptive = true), mrec)
        assertEquals(AdFormat.BANNER_300x250, mrec.getFormat())
        assertEquals(400, AdaptiveBanner.inline(600, 400)!!.heightDp)
        // A maximum height of 80 gives 56, which maps to 320x50 rather than 300x250.
        val line = AdaptiveBanner.inline(360, 80)!!
        assertEquals(56, line.heightDp)
        assertEquals(AdFormat.BANNER_320x50, line.getFormat())
        assertEquals(AdFormat.BANNER_300x250, BannerSize.MEDIUM_RECTANGLE.getFormat())
    }

    @Test
    fun collapsibleExpandsOnlyForExplicitOwnAnchoredAdsAndIsRateLimited() {
        var now = 0L
        val banner = CollapsibleBanner({ now }, CollapsiblePosition.BOTTOM)
        val anchored = AdaptiveBanner.anchored(360, 800)!!
        // An inline adaptive size is refused, as are anchored sizes unless the second flag is true
        // and the third and fourth are false.
        assertFalse(banner.onAdShown(BannerSize(360, 120, inlineAdaptive = true), true, false, false))
        assertFalse(banner.onAdShown(anchored, false, false, false))
        assertFalse(banner.onAdShown(anchored, true, true, false))
        assertFalse(banner.onAdShown(anchored, true, false, true))
        // A success at time 0 starts a 60000 ms window: at 59999 another expansion is refused, and
        // at 60000 it is allowed.
        assertTrue(banner.onAdShown(BannerSize.BANNER, true, false, false))
        now = 59_999
        assertFalse(banner.onAdShown(anchored, true, false, false))
        assertFalse(banner.expanded)
        now = 60_000
        assertTrue(banner.onAdShown(anchored, true, false, false))
        banner.collapse()
        assertFalse(banner.expanded)

        // 320 by 600 gives 240, 800 by 2000 gives 333, and a 100-tall screen gives 50.
        assertEquals(240, CollapsibleBanner.expandedHeightDp(320, 600))
        assertEquals(333, CollapsibleBanner.expandedHeightDp(800, 2_000))
        assertEquals(50, CollapsibleBanner.expandedHeightDp(320, 100))
    }

    @Test
    fun expandedPlanUsesBuiltInCreativeForTestAdsAndNoPictureForVideo() {
        // Builds a banner response in which only the id, source, test flag and creative format
        // vary.
        fun ad(id: String, source: String, test: Boolean, format: String) = AdResponse.parse(
            """{"id":"$id","source":"$source","test":$test,"format":"banner_320x50",
               "creative":{"format":"$format","assetUrl":"pic","title":"T"},
               "tracking":{"impression":"i","viewable":"v"}}""",
        )
        val text = SdkText.of(SdkLang.EN)
        // A test ad from the test source uses the built-in creative, with the standard test
        // headline and no picture.
        val test = ExpandedBannerPlan.of(ad("test-ad", "test", true, "banner"), text)
        assertTrue(test.builtInTestCreative)
        assertNull(test.pictureUrl)
        assertEquals("Your TelvoRo code works", test.texts.headline)
        // A demo video is not the built-in creative, but it still shows no picture.
        val demoVideo = ExpandedBannerPlan.of(ad("x", "demo", true, "video_muted"), text)
        assertFalse(demoVideo.builtInTestCreative)
        assertNull(demoVideo.pictureUrl)
        // The same id and test flag but a network source keep the real picture.
        val ordinary = ExpandedBannerPlan.of(ad("test-ad", "network", true, "banner"), text)
        assertEquals("pic", ordinary.pictureUrl)
    }
}
