/*
 * Holds a banner size in dp and maps it to one of two ad formats.
 */
package com.telvoro.sdk.core

data class BannerSize(
    val widthDp: Int,
    val heightDp: Int,
    val anchoredAdaptive: Boolean = false,
    val inlineAdaptive: Boolean = false,
) {
    fun getFormat(): AdFormat =
        if (this == MEDIUM_RECTANGLE || (inlineAdaptive && heightDp >= AdaptiveBanner.INLINE_MREC_MIN_HEIGHT_DP)) {
            AdFormat.BANNER_300x250
        } else {
            AdFormat.BANNER_320x50
        }

    companion object {
        val BANNER = BannerSize(320, 50)

        val MEDIUM_RECTANGLE = BannerSize(300, 250)
    }
}
