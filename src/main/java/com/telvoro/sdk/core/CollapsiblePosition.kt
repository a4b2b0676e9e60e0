/*
 * Lists the two positions, top or bottom, that a CollapsibleBanner is constructed with.
 */
package com.telvoro.sdk.core

enum class CollapsiblePosition {
    TOP,

    BOTTOM,
}
