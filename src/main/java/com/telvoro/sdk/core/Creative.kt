/*
 * The creative block of an ad response as AdResponse.parse fills it, with the rendering hints the
 * SDK derives from it: whether it is a video, whether the picture is shown whole, and the fill
 * colour behind it.
 */
package com.telvoro.sdk.core

/** The rendered creative of an ad. */
data class Creative(
    val id: Long,
    /** Wire format of the creative, e.g. `interstitial` or `video_muted`. */
    val format: String,
    val assetUrl: String?,
    val title: String?,
    val body: String?,
    val cta: String?,
    val adomain: String?,
    /** `contain` (whole picture) or `cover` (fill the frame). */
    val imageFit: String,
    /** Colour behind the picture as `#RRGGBB` or `#AARRGGBB`, or null. */
    val imageBg: String?,
) {
    /** True for a video creative. */
    val isVideo: Boolean get() = format.startsWith("video")

    /** True when the picture is shown whole rather than cropped to fill the frame. */
    val showWholeImage: Boolean get() = imageFit == "contain"

    /** [imageBg] as a packed ARGB Int (opaque for `#RRGGBB`); null when absent or malformed. */
    val fillColorArgb: Int?
        get() {
            val hex = imageBg?.removePrefix("#") ?: return null
            val v = hex.takeIf { (it.length == 6 || it.length == 8) && it.isHexDigits() }?.toLongOrNull(16) ?: return null
            return (if (hex.length == 6) v or 0xFF000000L else v).toInt()
        }
}
