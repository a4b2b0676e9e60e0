/*
 * Holds a call's status, body and headers, and treats only 2xx statuses as success, so redirects
 * count as failures.
 */
package com.telvoro.sdk.core

/**
 * Результат HTTP-вызова.
 *
 * @param body тело ответа.
 * @param headers заголовки ответа.
 */
data class HttpResponse(
    val status: Int,
    val body: String,
    val headers: Map<String, String> = emptyMap(),
) {
    val isSuccess: Boolean get() = status in 200..299
}
