// Backoff, SdkLang/SdkText, Urls and SdkUserAgent.
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test
import java.util.Locale

class TextAndUrlsTest {
    @Test
    fun backoffGrowsCapsAndJittersWithinBounds() {
        var u = 0.5
        val b = Backoff(baseMs = 1_000, factor = 2.0, maxMs = 10_000, jitter = 0.5) { u }
        assertEquals(
            listOf(1_000L, 1_000L, 2_000L, 4_000L, 8_000L, 10_000L, 10_000L),
            listOf(-1, 0, 1, 2, 3, 4, 60).map { b.delayMs(it) },
        )
        u = 0.0
        assertEquals(2_000L, b.delayMs(2))
        u = 1.0
        assertEquals(6_000L, b.delayMs(2))
        u = 7.0
        assertEquals(6_000L, b.delayMs(2))
    }

    @Test
    fun bengaliTagsPickBengaliTextWithNativeDigitsOtherwiseEnglish() {
        for (tag in listOf("bn-BD", "BN_bd", " ben ")) assertEquals(tag, SdkLang.BN, SdkLang.of(tag))
        for (tag in listOf(null, "en-US", "bnx")) assertEquals(tag, SdkLang.EN, SdkLang.of(tag))
        assertEquals(SdkLang.BN, SdkLang.of(Locale.forLanguageTag("bn-BD")))
        val bn = SdkText.forLanguage("bn-BD")
        assertEquals("১২ সেকেন্ড পরে পুরস্কার", bn.rewardIn(12))
        assertEquals("-১০", bn.digits(-10))
        val en = SdkText.forLocale(Locale.FRANCE)
        assertEquals("Reward in 12s", en.rewardIn(12))
    }

    @Test
    fun appendDropsNullsPicksSeparatorAndKeepsFragment() {
        assertEquals("https://h/p?a=1&b=x%20y", Urls.append("https://h/p", linkedMapOf("a" to "1", "n" to null, "b" to "x y")))
        assertEquals("https://h/p?z=0&a=%26%3D#frag", Urls.append("https://h/p?z=0#frag", mapOf("a" to "&=")))
        assertEquals("https://h/p#f", Urls.append("https://h/p#f", mapOf("n" to null)))
        assertEquals("a%20b%2Bc%2F%C3%A9", Urls.encode("a b+c/é"))
    }

    @Test
    fun userAgentCleansVersionReleaseAndModel() {
        assertEquals("TelvoRo-Android/0.2.0", SdkUserAgent.build(androidRelease = null, model = " \n"))
        assertEquals("TelvoRo-Android/0.2.0", SdkUserAgent.build(" ", null, null))
        assertEquals(
            "TelvoRo-Android/1.2 (Android 14; Pixel 8)",
            SdkUserAgent.build("android-1.2", "14", "Pixel\t  8"),
        )
        assertEquals("TelvoRo-Android/0.2.0 (Pixel 8)", SdkUserAgent.build(androidRelease = "(;)", model = "Pixel (8);é"))
        assertEquals(
            "TelvoRo-Android/0.2.0 (Android ${"1".repeat(20)}; ${"m".repeat(60)})",
            SdkUserAgent.build(androidRelease = "1".repeat(30), model = "m".repeat(99)),
        )
    }
}
