/*
 * Sends GET and JSON POST requests over HttpURLConnection and returns the status, the body text
 * and the headers with lowercased names. Both public methods call exec. exec sets the defaults and
 * then applies the caller's headers, which can override them. It writes any body, reads the reply
 * through readCapped and always disconnects in finally.
 */
package com.telvoro.sdk.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap

/** Default transport — HttpURLConnection (no dependencies). Redirects are not followed. */
class UrlConnectionHttpClient(
    private val userAgent: String = SdkUserAgent.DEFAULT,
    private val connectTimeoutMs: Int = 5_000,
    private val readTimeoutMs: Int = 8_000,
    private val acceptLanguage: (() -> String?)? = null,
) : HttpClient {

    override fun get(url: String, headers: Map<String, String>): HttpResponse = exec(url, "GET", null, headers)

    /**
     * Content-Type is the right-hand operand of the map plus, so it replaces any caller value with
     * the same key.
     */
    override fun postJson(url: String, json: String, headers: Map<String, String>): HttpResponse =
        exec(url, "POST", json.toByteArray(Charsets.UTF_8), headers + ("Content-Type" to "application/json"))

    private fun exec(url: String, method: String, body: ByteArray?, headers: Map<String, String>): HttpResponse {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = connectTimeoutMs
            c.readTimeout = readTimeoutMs
            c.instanceFollowRedirects = false
            c.useCaches = false
            c.setRequestProperty("User-Agent", userAgent)
            c.setRequestProperty("Accept", "application/json")
            acceptLanguage?.invoke()?.takeIf { it.isNotBlank() }
                ?.let { c.setRequestProperty("Accept-Language", it) }
            for ((k, v) in headers) c.setRequestProperty(k, v)
            if (body != null) {
                c.doOutput = true
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            val status = c.responseCode
            // For status 400 and above the body comes from errorStream, which may be null. If
            // inputStream fails on other codes, the body is empty instead of throwing.
            val stream: InputStream? = if (status >= 400) {
                c.errorStream
            } else {
                try {
                    c.inputStream
                } catch (e: IOException) {
                    null
                }
            }
            val text = stream?.use { readCapped(it, MAX_BODY) } ?: ""
            val h = HashMap<String, String>()
            // The status line appears under a null key and is skipped. Only the first value of
            // each header is kept.
            for ((k, v) in c.headerFields) {
                if (k != null && v.isNotEmpty()) h[k.lowercase()] = v[0]
            }
            return HttpResponse(status, text, h)
        } finally {
            c.disconnect()
        }
    }

    private fun readCapped(input: InputStream, max: Int): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // The check runs after each chunk. A body of exactly MAX_BODY (262144 bytes) passes,
            // and one byte more throws out of exec.
            if (out.size() > max) throw IOException("response too large")
        }
        return out.toString("UTF-8")
    }

    companion object { const val MAX_BODY = 256 * 1024 }
}
