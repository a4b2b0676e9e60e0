/*
 * Chooses the SDK's UI language from a locale tag, recognising Bengali and falling back to
 * English.
 */
package com.telvoro.sdk.core

import java.util.Locale

/**
 * The language of the SDK's own UI chrome. Default [EN].
 */
enum class SdkLang(val tag: String) {
    EN("en"),
    BN("bn");

    companion object {
        /**
         * Map a BCP-47 tag ("en", "bn", "bn-BD", …) to a bundled language,
         * defaulting to [EN] for anything else. "ben" is accepted as Bengali
         * too.
         */
        fun of(languageTag: String?): SdkLang {
            val t = languageTag.orEmpty().trim().lowercase()
            // Splitting on both '-' and '_' handles "bn-BD" and "bn_BD". Null or blank input gives
            // an empty primary tag, which maps to EN.
            val primary = t.split('-', '_').firstOrNull()
            return if (primary == "bn" || primary == "ben") BN else EN
        }

        /** Convenience overload for a [Locale]. */
        fun of(locale: Locale?): SdkLang = of(locale?.language)
    }
}
