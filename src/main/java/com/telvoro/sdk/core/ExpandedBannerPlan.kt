/*
 * Decides from an ad response whether the expanded banner shows the built-in test creative, a
 * picture or text only.
 */
package com.telvoro.sdk.core

/** What the full-screen expanded banner will render. */
data class ExpandedBannerPlan(
    val builtInTestCreative: Boolean,
    val pictureUrl: String?,
    val texts: AdTexts,
) {
    /** True unless the slot is blank. */
    val hasCreative: Boolean get() = builtInTestCreative || pictureUrl != null || !texts.headline.isNullOrBlank()

    companion object {
        fun of(ad: AdResponse, text: SdkText): ExpandedBannerPlan {
            // Video ads never get the test creative or a picture URL, leaving only their texts.
            val test = FullscreenUi.isBuiltInTestAd(ad) && !ad.creative.isVideo
            return ExpandedBannerPlan(
                builtInTestCreative = test,
                pictureUrl = if (test || ad.creative.isVideo) null else ad.creative.assetUrl,
                texts = TestAdText.of(ad, text),
            )
        }
    }
}
