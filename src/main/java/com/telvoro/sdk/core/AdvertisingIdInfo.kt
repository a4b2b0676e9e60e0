package com.telvoro.sdk.core

/** @suppress Internal resolved-ID model. */
public data class AdvertisingIdInfo(val id: String?, val limitAdTracking: Boolean)
