/*
 * Transport contract: both calls return an HttpResponse and send no extra headers unless a map is
 * passed.
 */
package com.telvoro.sdk.core

/** HTTP transport abstraction. */
interface HttpClient {
    @Throws(java.io.IOException::class)
    fun get(url: String, headers: Map<String, String> = emptyMap()): HttpResponse

    @Throws(java.io.IOException::class)
    fun postJson(url: String, json: String, headers: Map<String, String> = emptyMap()): HttpResponse
}
