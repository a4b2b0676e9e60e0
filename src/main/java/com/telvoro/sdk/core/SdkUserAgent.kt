/*
 * Builds the User-Agent header value from the SDK version, plus optional Android release and
 * device model. VERSION strips the prefix to give "0.2.0".
 */
package com.telvoro.sdk.core

import kotlin.text.Regex

object SdkUserAgent {
    val VERSION: String = AdRequestBuilder.SDK_VERSION.removePrefix("android-")
    val DEFAULT: String = "TelvoRo-Android/$VERSION"
    fun build(version: String = VERSION, androidRelease: String?, model: String?): String {
        val clean = version.removePrefix("android-").clean(20) ?: VERSION
        val os = androidRelease.clean(20)
        val dev = model.clean(60)
        if (os == null && dev == null) return "TelvoRo-Android/$clean"
        // For example, release "14" and model "Pixel 8" give "TelvoRo-Android/0.2.0 (Android 14;
        // Pixel 8)".
        val platform = listOfNotNull(os?.let { "Android $it" }, dev)
        return "TelvoRo-Android/$clean (${platform.joinToString("; ")})"
    }
    /**
     * Keeps printable ASCII only and drops ';', '(' and ')', so a value cannot break the bracketed
     * list. Returns null when nothing remains.
     */
    private fun String?.clean(max: Int): String? {
        val t = this.orEmpty()
            .filter { it.code in 0x20..0x7E && it != ';' && it != '(' && it != ')' }
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(max)
        return t.ifEmpty { null }
    }
}
