// AppTracking input parsing and AppTracker delivery, retry, dedup, validation and click ids.
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test

class AppTrackingTest {
    private val click = "0F8FAD5B-D9CB-469F-A165-70867728950E"
    private val pixel = "hzp_12_abcdef-GHIJ_"
    /**
     * Every POST with its parsed JSON body, in order.
     */
    private val posts = ArrayList<Pair<String, Map<String, Any?>>>()
    /**
     * Status codes for the next POSTs, oldest first; once empty, every POST gets 200.
     */
    private val statuses = ArrayDeque<Int>()
    private val http = object : HttpClient {
        override fun get(url: String, headers: Map<String, String>) = throw UnsupportedOperationException()
        override fun postJson(url: String, json: String, headers: Map<String, String>): HttpResponse {
            posts += url to Json.parseObject(json)
            return HttpResponse(statuses.removeFirstOrNull() ?: 200, "")
        }
    }
    private val store = InMemoryStore()
    private val scheduler = FakeScheduler()
    /**
     * The clock is fixed at 1000 ms and the io executor runs work inline, so posts happen inside
     * each call and can be asserted right after.
     */
    private val tracker = AppTracker(pixel, "https://px.example/", http, store, { 1_000L }, { it.run() }, scheduler)

    @Suppress("UNCHECKED_CAST")
    private fun queued(): List<QueuedAppEvent> = store.getString(AppTracker.K_QUEUE)
        ?.let { (Json.parse(it) as List<Map<String, Any?>>).mapNotNull(QueuedAppEvent::from) }.orEmpty()

    @Test
    fun clickIdsAreReadFromReferrersAndUrls() {
        // Click ids come back lowercased.
        val id = click.lowercase()
        assertEquals(id, AppTracking.clickIdFromReferrer("utm_source=x&hz_click_id=$click"))
        // A fully percent-encoded referrer is decoded before the lookup.
        assertEquals(id, AppTracking.clickIdFromReferrer("utm_source%3Dx%26hz_click_id%3D$click"))
        assertNull(AppTracking.clickIdFromReferrer("hz_click_id=not-a-uuid"))
        // A malformed escape gives null rather than throwing.
        assertNull(AppTracking.clickIdFromReferrer("hz_click_id=%ZZ"))
        assertEquals(id, AppTracking.clickIdFromUrl("app://open?x=1&hz_click_id=$click#top"))
        // Only the query is searched: the #top after the id is cut off, and an id in the fragment
        // is ignored.
        assertNull(AppTracking.clickIdFromUrl("app://open#hz_click_id=$click"))
    }

    @Test
    fun pixelIdsAmountsAndCurrenciesAreValidated() {
        assertTrue(AppTracking.isPixelId(" $pixel "))
        // Surrounding spaces are trimmed, but a leading zero in the number and a suffix as short
        // as short are rejected.
        for (bad in listOf(null, "hzp_012_abcdefghijkl", "hzp_12_short")) {
            assertFalse(bad, AppTracking.isPixelId(bad))
        }
        assertEquals("12500000", AppTracking.toMicros(" 12.50 "))
        assertEquals("1", AppTracking.toMicros("0.000001"))
        // An integer part of 15 digits is accepted, while 16 digits, more than six decimals, signs
        // and exponents are refused.
        assertEquals("123456789012345000000", AppTracking.toMicros("123456789012345"))
        for (bad in listOf(null, "1.1234567", "-1", "1e3", "1234567890123456")) {
            assertNull(bad, AppTracking.toMicros(bad))
        }
        assertEquals("2500000", AppTracking.toMicros(2.50))
        assertEquals("100000000", AppTracking.toMicros(100.0))
        // 1e-7 is below one micro, and negatives and NaN are refused.
        for (bad in listOf(1e-7, -1.0, Double.NaN)) {
            assertNull("$bad", AppTracking.toMicros(bad))
        }
        assertEquals("USD", AppTracking.currency(" usd "))
        // The code is trimmed and uppercased; US is too short and XYZ is refused.
        for (bad in listOf("US", "XYZ")) assertNull(bad, AppTracking.currency(bad))
    }

    @Test
    fun orderIsPostedWithMicrosAndCurrency() {
        // track returns the event id it used, and a 200 leaves nothing pending.
        assertEquals("order-1", tracker.track(AppEvent.ORDER, "12.50", "USD", "order-1"))
        val body = mapOf("pid" to pixel, "ev" to "order", "eid" to "order-1", "src" to "app", "value" to "12500000", "cur" to "USD")
        // The base URL's trailing slash is joined to v1/px without doubling.
        assertEquals("https://px.example/v1/px" to body, posts.single())
        assertEquals(0, tracker.pendingCount)
    }

    @Test
    fun transientFailureIsRetriedDuplicatesSkippedAndRejectionDropped() {
        // The next POST answers 503, which counts as a transient failure.
        statuses += 503
        tracker.track(AppEvent.SIGN_UP, eventId = "s-1")
        assertEquals(1, tracker.pendingCount)
        assertEquals(1, queued().single().attempts)
        // The event stays queued with attempts 1, and a single retry is scheduled after
        // backoffMs(1).
        assertEquals(AppTracker.backoffMs(1), scheduler.delayed.single().first)
        statuses += 503
        // Tracking the same id again retries the queued entry instead of adding one: attempts rise
        // to 2, and the retry is rescheduled with backoffMs(2).
        tracker.track(AppEvent.SIGN_UP, eventId = "s-1")
        assertEquals(2, queued().single().attempts)
        assertEquals(AppTracker.backoffMs(2), scheduler.delayed.single().first)
        // The retry gets the default 200, so after three posts the queue is empty.
        scheduler.fireDelayed()
        assertEquals(3, posts.size)
        assertEquals(0, tracker.pendingCount)
        // An id already delivered is skipped without posting.
        tracker.track(AppEvent.SIGN_UP, eventId = "s-1")
        assertEquals(3, posts.size)
        // A 400 is a rejection: the event is dropped rather than queued, and no retry is
        // scheduled.
        statuses += 400
        tracker.track(AppEvent.SIGN_UP, eventId = "s-2")
        assertEquals(4, posts.size)
        assertEquals(0, tracker.pendingCount)
        assertTrue(scheduler.delayed.isEmpty())
    }

    @Test
    fun invalidInputThrows() {
        // Each call breaks one rule: an order without an event id or a value, a sign-up with a
        // value, a malformed amount, an unknown currency, a blank id, or a malformed pixel id;
        // none may post.
        val calls = listOf<() -> Unit>(
            { tracker.track(AppEvent.ORDER, "12.50", "USD") },
            { tracker.track(AppEvent.ORDER, eventId = "o-1") },
            { tracker.track(AppEvent.SIGN_UP, "1.5") },
            { tracker.track(AppEvent.ORDER, "abc", "USD", "o-1") },
            { tracker.track(AppEvent.ORDER, "1", "XX", "o-1") },
            { tracker.track(AppEvent.SIGN_UP, eventId = " ") },
            { AppTracker("hzp_1", http = http, store = store, io = { it.run() }, scheduler = scheduler) },
        )
        for ((i, call) in calls.withIndex()) assertThrows("call $i", IllegalArgumentException::class.java) { call() }
        assertTrue(posts.isEmpty())
    }

    @Test
    fun clickIdFromUrlIsAttachedUntilConsentIsRefused() {
        // handleUrl stores the click id, and later events carry it.
        tracker.handleUrl("myapp://x?hz_click_id=$click")
        tracker.track(AppEvent.SIGN_UP, eventId = "s-1")
        assertEquals(click.lowercase(), posts.last().second["click"])
        statuses += 503
        tracker.track(AppEvent.SIGN_UP, eventId = "s-2")
        // An event queued after a 503 keeps the click id in its stored form.
        assertEquals(click.lowercase(), queued().single().click)
        tracker.setConsent(false)
        // Withdrawing consent also strips the click id from events already queued.
        assertNull(queued().single().click)
        tracker.flush()
        assertFalse("click" in posts.last().second)
        // After refusal, a new click id from a URL is not kept.
        tracker.handleUrl("myapp://x?hz_click_id=$click")
        tracker.track(AppEvent.SIGN_UP, eventId = "s-3")
        assertFalse("click" in posts.last().second)
    }
}
