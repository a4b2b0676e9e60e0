/*
 * Hashes a string's UTF-8 bytes and renders the digest as fixed-width hex, lowercase for SHA-256
 * and uppercase for MD5.
 */
package com.telvoro.sdk.core

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Hex-дайджесты строк в UTF-8.
 */
object Hashing {
    /** SHA-256 в нижнем регистре hex. */
    fun sha256Hex(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(d.size * 2)
        // Masking with 0xff keeps negative bytes in 0..255, so each byte prints as exactly two
        // digits and the result is 64 characters.
        for (b in d) sb.append("%02x".format(b.toInt() and 0xff))
        return sb.toString()
    }

    /** MD5 в верхнем регистре hex. */
    @Throws(NoSuchAlgorithmException::class)
    fun md5HexUpper(s: String): String {
        val d = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(d.size * 2)
        for (b in d) sb.append("%02X".format(b.toInt() and 0xff))
        return sb.toString()
    }
}
