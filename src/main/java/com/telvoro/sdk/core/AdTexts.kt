package com.telvoro.sdk.core

/** The text fields of an ad; any of them may be null. */
data class AdTexts(
    val headline: String?,
    val body: String?,
    val cta: String?,
    val advertiser: String?,
)
