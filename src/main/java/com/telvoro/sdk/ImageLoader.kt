/*
 * Downloads bitmaps over HTTP on the shared image pool and keeps the decoded results in a memory
 * cache keyed by URL, capped by byte size.
 */
package com.telvoro.sdk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL

internal object ImageLoader {

    /**
     * Capacity is counted in bytes because sizeOf returns each bitmap's byteCount, so 8 * 1024 *
     * 1024 holds about 8 MiB of decoded pixels before the least recently used entries are evicted.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val main = Handler(Looper.getMainLooper())

    fun load(url: String, callback: (Bitmap?) -> Unit) {
        // A cache hit calls back at once on the caller's thread; only downloaded results are
        // delivered through the main-thread handler.
        cache.get(url)?.let { callback(it); return }
        Io.images.execute {
            val bmp = try {
                (URL(url).openConnection() as HttpURLConnection).run {
                    connectTimeout = 5_000
                    readTimeout = 10_000
                    try {
                        // Non-2xx responses and bodies BitmapFactory cannot decode both yield
                        // null.
                        if (responseCode in 200..299) inputStream.use { BitmapFactory.decodeStream(it) } else null
                    } finally { disconnect() }
                }
            } catch (_: Exception) { null } catch (_: OutOfMemoryError) { null }
            // Failures are not cached, so a later load of the same URL goes to the network again.
            if (bmp != null) cache.put(url, bmp)
            main.post { callback(bmp) }
        }
    }
}
