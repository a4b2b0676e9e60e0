/*
 * Holds the fixed SDK chrome strings for one language and formats counts for display. Only two
 * instances exist, English and Bengali, built once in the companion object and handed out by of,
 * forLanguage and forLocale. Every string is chosen at construction and never changes.
 */
package com.telvoro.sdk.core

import java.util.Locale

/**
 * All human-readable SDK copy, in one immutable bundle per language, and
 * nothing else.
 *
 * The strings are a fixed table selected by the SDK language: Bengali picks
 * the Bengali table, and any other language falls back to English.
 *
 * Bengali digits are emitted as Unicode decimal digits (U+09E6..U+09EF).
 */
class SdkText private constructor(val lang: SdkLang) {
    val testAd: String
    val close: String
    val continueToApp: String
    val rewardEarned: String
    val rewardWatch: String
    val unmute: String
    val mute: String
    val collapse: String
    val testHeadline1: String
    val testHeadline2: String
    val testSubline: String
    val testCta: String
    val adsBy: String

    /**
     * Each field is picked once here from a local flag. rewardIn and digits run after
     * construction, so they read the bn getter below instead.
     */
    init {
        val bn = lang == SdkLang.BN
        testAd = if (bn) "টেস্ট বিজ্ঞাপন" else "Test ad"
        close = if (bn) "বিজ্ঞাপন বন্ধ করুন" else "Close ad"
        continueToApp = if (bn) "অ্যাপে ফিরে যান" else "Continue to app"
        rewardEarned = if (bn) "\u09aa\u09c1\u09b0\u09b8\u09cd\u0995\u09be\u09b0 \u09aa\u09c7\u09af\u09bc\u09c7\u099b\u09c7\u09a8" else "Reward earned"
        rewardWatch = if (bn) "পুরস্কার পেতে শেষ পর্যন্ত দেখুন" else "Watch to the end to get your reward"
        unmute = if (bn) "শব্দ শুনতে চাপুন" else "Tap for sound"
        mute = if (bn) "শব্দ বন্ধ করুন" else "Mute"
        collapse = if (bn) "বিজ্ঞাপন ছোট করুন" else "Collapse ad"
        testHeadline1 = if (bn) "আপনার TelvoRo কোড" else "Your TelvoRo code"
        testHeadline2 = if (bn) "ঠিকমতো কাজ করছে" else "works"
        testSubline = if (bn) "আসল বিজ্ঞাপন এখানে দেখাবে" else "Real ads will show here"
        testCta = if (bn) "TelvoRo দেখুন" else "Visit TelvoRo"
        adsBy = if (bn) "বিজ্ঞাপন: TelvoRo" else "Ads by TelvoRo"
    }

    /** "Reward in 4s" / the Bengali equivalent, with a native-digit count. */
    fun rewardIn(seconds: Int): String =
        if (bn) "${digits(seconds)} সেকেন্ড পরে পুরস্কার" else "Reward in ${seconds}s"

    /** [n] as a display string; Bengali digits in native Unicode digits. */
    fun digits(n: Int): String =
        if (bn) n.toString().map { c -> if (c in '0'..'9') BN_DIGITS[c - '0'] else c }.joinToString("")
        else n.toString()

    /**
     * This is a getter with no stored field, so it reads lang on every call.
     */
    private val bn: Boolean get() = lang == SdkLang.BN

    companion object {
        /**
         * Both tables are created when the companion initialises and are reused for every lookup.
         * Any language other than BN resolves to EN_TEXT.
         */
        private val EN_TEXT = SdkText(SdkLang.EN)
        private val BN_TEXT = SdkText(SdkLang.BN)
        /**
         * digits indexes this string by digit value, so '7' maps to the character at index 7.
         * Other characters pass through unchanged: -12 keeps its '-' and converts only 1 and 2.
         */
        private const val BN_DIGITS = "০১২৩৪৫৬৭৮৯"

        /** The string table for [lang]. */
        fun of(lang: SdkLang): SdkText = if (lang == SdkLang.BN) BN_TEXT else EN_TEXT

        /** The string table matching a BCP-47 [languageTag]; English by default. */
        fun forLanguage(languageTag: String?): SdkText = of(SdkLang.of(languageTag))

        /** The string table matching a [Locale]; English by default. */
        fun forLocale(locale: Locale?): SdkText = of(SdkLang.of(locale))
    }
}
