/*
 * Four lifecycle events, each tied to a fixed lowercase string; SIGN_UP maps to "signup".
 */
package com.telvoro.sdk.core

/**
 * Typed in-app lifecycle event. The [wire] value is the short string
 * identifying the event.
 */
enum class AppEvent(val wire: String) {
    INSTALL("install"),
    OPEN("open"),
    SIGN_UP("signup"),
    ORDER("order"),
}
