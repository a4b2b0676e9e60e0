/*
 * Brand colour palette as packed ARGB Ints; the literals are negative because an opaque alpha byte
 * sets the sign bit of a 32-bit Int.
 */
package com.telvoro.sdk

/** Цвета бренда (ARGB Int). */
object Brand {
    const val NIGHT_TOP = -0xf8c5d5      // 0xFF073A2B
    const val NIGHT = -0xfcdbe5          // 0xFF03241B
    const val INK = -0xf0e0e7            // 0xFF0F1F19
    const val DEEP_GREEN = -0xf8aec5     // 0xFF07513B
    const val GREEN = -0xf494b1          // 0xFF0B6B4F
    const val GOLD = -0x2b59d6           // 0xFFD4A62A
    const val SOFT_TEXT = -0x301c26      // 0xFFCFE3DA
    const val MUTED_TEXT = -0x704c5b     // 0xFF8FB3A5
}
