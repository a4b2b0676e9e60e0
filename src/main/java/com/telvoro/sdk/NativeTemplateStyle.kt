/*
 * Chooses one of two sizes for a native ad template layout.
 */
package com.telvoro.sdk

public enum class NativeTemplateStyle {
    SMALL,

    MEDIUM,
}
