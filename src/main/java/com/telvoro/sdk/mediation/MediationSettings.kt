package com.telvoro.sdk.mediation

import com.telvoro.sdk.core.ContentRating

/** Request settings passed to adapters. */
data class MediationSettings(
    val childDirected: Boolean,
    val maxAdContentRating: ContentRating?,
    val testMode: Boolean,
)
