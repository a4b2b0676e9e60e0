/*
 * Decides, from an ad response's test flag, source, id and creative type plus the requested
 * format, which text the fullscreen label shows and how many test labels should appear; the label
 * count builds on the built-in-picture and fullscreen-creative checks, so all three agree.
 */
package com.telvoro.sdk.core

/**
 * Rules for the "test ad" labels on fullscreen ads: the SDK's own overlay label
 * and the label that belongs to the built-in test creative.
 */
internal object FullscreenUi {
    /// Built-in test ad: a test response from source `demo`, or from source `test` with id `test-ad`.
    fun isBuiltInTestAd(ad: AdResponse): Boolean = ad.test && (
        ad.source == "demo" || (ad.source == "test" && ad.id == "test-ad")
    )

    /// Built-in test ad whose creative is a picture, not a video.
    private fun isBuiltInTestPicture(ad: AdResponse): Boolean =
        isBuiltInTestAd(ad) && !ad.creative.isVideo

    /// The built-in test picture is used as the creative only in a fullscreen format.
    fun usesBuiltInTestCreative(ad: AdResponse, format: AdFormat?): Boolean =
        isBuiltInTestPicture(ad) && format != null && format.isFullscreen

    /// Label text: the test-ad text for test responses, otherwise the server's label.
    fun badgeText(ad: AdResponse, text: SdkText): String? =
        if (ad.test) text.testAd else ad.adLabel

    /// How many "test ad" labels are expected: none for a non-test ad, otherwise
    /// the overlay label plus one more for a built-in test picture that is not
    /// used as a fullscreen creative.
    fun testBadgeCount(ad: AdResponse, format: AdFormat?): Int {
        // Worked cases: a non-test ad gives 0; a test picture from source demo gives 2 with a null
        // or non-fullscreen format and 1 with a fullscreen format, since the picture then becomes
        // the creative itself.
        if (!ad.test) return 0
        var n = 1 // overlay label
        if (isBuiltInTestPicture(ad) && !usesBuiltInTestCreative(ad, format)) n += 1 // built-in picture label
        return n
    }
}
