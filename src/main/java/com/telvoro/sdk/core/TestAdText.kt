/*
 * Chooses display copy for an ad. Built-in test ads take the localized SdkText strings; every
 * other ad keeps its creative's title, body, CTA and adomain.
 */
package com.telvoro.sdk.core

/**
 * Display copy for an ad in the SDK's own chrome.
 *
 * Built-in test ads get locale-aware text from [SdkText] at render time; every
 * other creative renders exactly as sent.
 */
object TestAdText {
    /**
     * The rendered [ad]'s display copy: the built-in substitution for the
     * built-in test ad kinds, the creative's own text for everything else.
     * Substitution is whole-ad — headline, body, CTA and provider label move
     * together.
     */
    fun of(ad: AdResponse, text: SdkText): AdTexts {
        if (FullscreenUi.isBuiltInTestAd(ad)) {
            // The two headline halves are joined with one space. The provider label is a fixed
            // brand name, not the creative's adomain.
            return AdTexts(
                "${text.testHeadline1} ${text.testHeadline2}",
                text.testSubline,
                text.testCta,
                "TelvoRo",
            )
        }
        return AdTexts(ad.creative.title, ad.creative.body, ad.creative.cta, ad.creative.adomain)
    }
}
