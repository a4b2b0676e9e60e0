/*
 * Derives what the SDK sends or shows from one shared locale lookup: display text and the
 * Accept-Language tag. It also builds the User-Agent from the OS release and the device model.
 */
package com.telvoro.sdk

import android.content.Context
import android.os.Build
import com.telvoro.sdk.core.SdkLang
import com.telvoro.sdk.core.SdkText
import com.telvoro.sdk.core.SdkUserAgent
import java.util.Locale

/** The device's locale: `Configuration.getLocales()` on API 24+, plain
 *  `Configuration.locale` below; the JVM default `Locale.getDefault()` as the last resort.
 *  Never null — an empty list degrades to the default. */
internal fun deviceLocale(context: Context?): Locale {
    val config = context?.resources?.configuration
    return config?.let {
        // On API 24+ the first locale in the list wins; an empty list, a null configuration or a
        // null context falls back to the JVM default.
        if (Build.VERSION.SDK_INT >= 24) it.locales.takeIf { l -> !l.isEmpty }?.get(0) else @Suppress("DEPRECATION") it.locale
    } ?: Locale.getDefault()
}

/** SDK display text for [deviceLocale]. */
internal fun deviceText(context: Context?): SdkText = SdkText.forLocale(deviceLocale(context))

/** The User-Agent the SDK sends. */
internal fun sdkUserAgent(): String = SdkUserAgent.build(BuildConfig.SDK_VERSION, Build.VERSION.RELEASE, Build.MODEL)

/** Accept-Language tag for [deviceLocale]. */
internal fun sdkAcceptLanguage(context: Context?): String = SdkLang.of(deviceLocale(context)).tag
