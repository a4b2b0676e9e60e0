/*
 * Keeps a persisted queue of app events and posts them one at a time as JSON, tagging each with a
 * remembered ad click id when consent allows. Public methods check their input on the caller's
 * thread, then pass the work to io. There, enqueue appends to the queue stored under K_QUEUE and
 * flushNow drains it through send. Ids of delivered events are kept under K_SENT, so a recently
 * delivered id is not queued again. A transient failure leaves the head event in place and
 * schedules one delayed flush with exponential backoff. Consent, the click id, the install markers
 * and the open throttle all live in store, so they survive restarts.
 */
package com.telvoro.sdk.core

import java.util.UUID

/**
 * App-order tracking engine. Library-agnostic core.
 *
 * Every event is persisted to a local queue first and removed after a confirmed
 * delivery, a permanent rejection, or too many failed attempts.
 *
 * Thread safety: state mutation runs on the [io] executor, [setConsent] included.
 */
public class AppTracker(
    private val pixelId: String,
    endpoint: String = "https://api.pixelkit.example",
    private val http: HttpClient,
    private val store: KeyValueStore,
    private val clock: Clock = Clock.SYSTEM,
    private val io: (Runnable) -> Unit,
    private val scheduler: Scheduler,
    private val logger: Logger = Logger.NONE,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val requireConsent: Boolean = false,
) {
    // Trailing slashes are trimmed first, so an endpoint given with or without a final slash
    // yields the same path.
    private val url = endpoint.trimEnd('/') + "/v1/px"
    // The one pending delayed flush, if any. It is cancelled before a new one is scheduled, so at
    // most one retry timer is live at a time.
    private var retry: Cancellable? = null
    // Re-entry guard for flushNow. A nested call made while a drain is running returns at once
    // instead of starting a second drain.
    private var flushing = false

    /**
     * Ad click id observed in this process. Returned when no stored click id is
     * available, e.g. when storage is not allowed.
     */
    private var sessionClick: String? = null

    // A malformed pixel id fails at construction with IllegalArgumentException, before any event
    // can be queued.
    init {
        require(AppTracking.isPixelId(pixelId))
        { "PixelKit: pixel id must look like hzp_123_xxxxxxxxxxxx (Dashboard → Order tracking → App)" }
    }

    /**
     * Queues an app event and flushes it in the background. `install` and `open` take
     * the automatic path (install referrer / lifecycle); calling them here simply runs
     * that path — for `install` you SHOULD pass your own best click id instead.
     * Returns the event id used (`"open"` for the open event).
     */
    @JvmOverloads
    public fun track(
        event: AppEvent,
        amount: String? = null,
        currency: String? = null,
        eventId: String? = null,
    ): String {
        // Validation runs synchronously, so bad input throws to the caller instead of failing
        // silently on io.
        val micros = amount?.let {
            AppTracking.toMicros(it)
                ?: throw IllegalArgumentException("PixelKit: amount must be a number like 1250.50 (up to 6 decimals)")
        }
        val cur = currency?.let {
            AppTracking.currency(it)
                ?: throw IllegalArgumentException("PixelKit: currency must be an ISO 4217 code like BDT, USD, EUR")
        }
        // Amount and currency must both be given or both be absent. For example, an amount of "10"
        // with no currency is rejected here.
        require((micros == null) == (cur == null))
        { "PixelKit: amount and currency go together" }
        if (eventId != null) require(AppTracking.validEventId(eventId))
        { "PixelKit: eventId must be 1–200 characters" }
        // An order needs a value and a caller-supplied event id. Dedup in enqueue then keeps the
        // same order number from being counted twice.
        if (event == AppEvent.ORDER) {
            require(micros != null) { "PixelKit: an order needs amount and currency" }
            require(eventId != null) { "PixelKit: an order needs eventId (your order number)" }
        }
        if (event == AppEvent.INSTALL) {
            io { recordInstallNow(null) }
            // Returns the id stored once under K_INSTALL_ID, so it matches the id that
            // recordInstallNow gives the queued install event.
            return installEventId()
        }
        if (event == AppEvent.OPEN) {
            io { appOpenedNow(true) }
            return "open"
        }

        // Without an eventId, the id is the event's wire name, a dash, then a fresh newId() value.
        // Every such call is therefore distinct and never deduplicated.
        val eid = eventId?.trim() ?: "${event.wire}-${newId()}"
        io {
            enqueue(
                QueuedAppEvent(
                    ev = event.wire, eid = eid, click = currentClick(),
                    value = micros, cur = cur, atMs = clock.nowMs(),
                )
            )
            flushNow()
        }
        return eid
    }

    /** First open after install. From a Play install referrer pass your own click id. */
    public fun recordInstall(referrerClickId: String?) {
        io { recordInstallNow(referrerClickId) }
    }

    /** Foreground marker, throttled to one per 30 minutes. */
    public fun appOpened() {
        io { appOpenedNow(false) }
    }

    /**
     * Feeds a deep link / install-referrer URL; remembers a recognised ad click id so
     * later events attribute to the user's original ad click.
     */
    public fun handleUrl(url: String?) {
        val id = AppTracking.clickIdFromUrl(url) ?: return
        io { rememberClick(id) }
    }

    /**
     * Consent for storing identifiers. `false` clears the stored click id and strips
     * it from all queued events; `true` recovers an ad click id observed earlier this
     * session. Leaving consent unknown with [requireConsent] false records normally.
     */
    public fun setConsent(granted: Boolean?) {
        io {
            // Consent is stored as "1" or "0". A null argument removes the key, which puts consent
            // back in the unknown state.
            store.putString(
                K_CONSENT,
                when (granted) {
                    true -> "1"
                    false -> "0"
                    null -> null
                },
            )
            if (granted == false) {
                // Wipe what was stored, then drop anything observed this session too —
                // otherwise the same click id this call is meant to remove silently
                // re-enters the queue on the very next flush.
                sessionClick = null
                store.putString(K_CLICK, null)
                saveQueue(loadQueue().map { it.copy(click = null) })
            } else if (granted == true) {
                // Opting in: recover an id captured earlier this session back into storage.
                sessionClick?.let { rememberClick(it) }
            }
        }
    }

    /** Retries everything pending now (network returned, or after [setConsent]). */
    public fun flush() {
        io { flushNow() }
    }

    public val pendingCount: Int
        get() = loadQueue().size

    // ---- internals (run on [io]) ----

    private fun consent(): Boolean? =
        when (store.getString(K_CONSENT)) { "1" -> true; "0" -> false; else -> null }

    // Storage is allowed unless consent is "0". When requireConsent is set, it also needs an
    // explicit "1". With requireConsent false, unknown consent counts as allowed.
    private fun storageAllowed(): Boolean =
        consent().let { c -> c != false && (!requireConsent || c == true) }

    // The suffix is generated once and persisted, so repeated calls return the same install id for
    // this store. Synchronized because track(INSTALL) reads it on the caller's thread while
    // recordInstallNow may read it on io, and both must get the same id.
    @Synchronized
    private fun installEventId(): String {
        val id = store.getString(K_INSTALL_ID)
            ?: newId().also { store.putString(K_INSTALL_ID, it) }
        return "install-$id"
    }

    private fun recordInstallNow(referrerClickId: String?) {
        // K_INSTALLED holds the first-install time. Once it is set, later calls, including
        // track(INSTALL), do nothing.
        if (store.getString(K_INSTALLED) != null) return // only the first install counts
        store.putString(K_INSTALLED, clock.nowMs().toString())
        // The referrer id is used only if it passes isClickId and consent is not refused. It is
        // lowercased before being remembered and attached.
        val referred = referrerClickId
            ?.takeIf { AppTracking.isClickId(it) }
            ?.takeIf { consent() != false }
            ?.lowercase()
        if (referred != null) rememberClick(referred)
        enqueue(
            QueuedAppEvent(
                ev = AppEvent.INSTALL.wire, eid = installEventId(),
                click = referred ?: currentClick(), value = null, cur = null,
                atMs = clock.nowMs(),
            )
        )
        flushNow()
    }

    // When force is false, opens are throttled against the last stored time. A missing time reads
    // as 0, so the first open always passes. Example: last open at 10:00 and now 10:20 gives 20
    // min, under 30 min, so nothing is queued.
    private fun appOpenedNow(force: Boolean) {
        val now = clock.nowMs()
        val last = store.getLong(K_LAST_OPEN) ?: 0L
        if (!force && now - last < OPEN_EVERY_MS) return
        store.putLong(K_LAST_OPEN, now)
        enqueue(
            QueuedAppEvent(
                ev = AppEvent.OPEN.wire, eid = "open-${newId()}",
                click = currentClick(), value = null, cur = null, atMs = now,
            )
        )
        flushNow()
    }

    // The session copy is kept even when storage is not allowed. A later setConsent(true) can then
    // persist it. The stored form is JSON with the id and the time it was seen.
    private fun rememberClick(id: String) {
        if (consent() == false) return
        sessionClick = id
        if (storageAllowed()) {
            store.putString(K_CLICK, Json.stringify(mapOf("id" to id, "at" to clock.nowMs())))
        }
    }

    private fun currentClick(): String? {
        if (consent() == false) return null
        // A stored value that fails to parse is treated as having no saved click.
        val saved = store.getString(K_CLICK)?.let { runCatching { Json.parseObject(it) }.getOrNull() }
        val id = saved?.str("id")
        val at = saved?.long("at") ?: 0L
        // The saved id is valid for 90 days, which is 7,776,000,000 ms. Older ids are cleared from
        // storage, and the session id is used instead.
        if (id != null && clock.nowMs() - at <= AppTracking.CLICK_TTL_MS) return id // 90 days
        if (id != null) store.putString(K_CLICK, null) // expired
        // No (or expired) persisted id: fall back to one observed this session.
        return sessionClick
    }

    private fun enqueue(e: QueuedAppEvent) {
        val q = loadQueue().toMutableList()
        // An event is skipped if its id is already queued or is among the recently sent ids. Only
        // the last MAX_SENT_IDS deliveries are remembered.
        if (q.any { it.eid == e.eid } || e.eid in sentIds()) {
            logger.log(Logger.Level.DEBUG, "PixelKit: event ${e.eid} already tracked")
            return
        }
        q += e
        // At the cap, the oldest entries go. A 201st event evicts the event at index 0.
        while (q.size > MAX_QUEUE) q.removeAt(0) // cap the backlog, keep the newest
        saveQueue(q)
    }

    /** Sends pending events in order; stops at the first transient failure to retry. */
    private fun flushNow() {
        if (flushing) return
        flushing = true
        try {
            val now = clock.nowMs()
            // Events older than MAX_AGE_MS, which is 30 days, are filtered out here and are never
            // sent late.
            var q = loadQueue().filter { now - it.atMs <= MAX_AGE_MS }.toMutableList()
            while (q.isNotEmpty()) {
                val e = q[0]
                // The queue is saved after each step, so an interrupted drain resumes from the
                // first unsent event.
                when (send(e)) {
                    Outcome.SENT -> { q.removeAt(0); addSent(e.eid); saveQueue(q) }
                    Outcome.DROPPED -> { q.removeAt(0); saveQueue(q) } // permanent reject
                    Outcome.RETRY -> {
                        // While tries is below MAX_ATTEMPTS, the head keeps its place and its
                        // count grows, and the drain stops to wait for backoff. At 15 tries the
                        // event is removed. The loop goes on to the next event without reloading,
                        // and that removal is saved by a later save.
                        val tries = e.attempts + 1
                        if (tries >= MAX_ATTEMPTS) {
                            q.removeAt(0) // give up loudly rather than retry forever
                            logger.log(Logger.Level.WARN, "PixelKit: gave up on event ${e.eid} after $tries tries")
                            continue
                        } else {
                            q[0] = e.copy(attempts = tries)
                            saveQueue(q)
                            scheduleRetry(backoffMs(tries))
                            return
                        }
                    }
                }
                // The queue is reloaded from store after every send and re-filtered by age with
                // the same start time.
                q = loadQueue().filter { now - it.atMs <= MAX_AGE_MS }.toMutableList()
            }
            saveQueue(q)
        } finally {
            flushing = false
        }
    }

    private fun send(e: QueuedAppEvent): Outcome {
        val body = linkedMapOf<String, Any?>(
            "pid" to pixelId, "ev" to e.ev, "eid" to e.eid, "src" to "app",
        )
        // The click field is left out of the body when there is no click id. Value and currency
        // are sent only as a pair.
        if (e.click != null) body["click"] = e.click
        if (e.value != null && e.cur != null) {
            body["value"] = e.value
            body["cur"] = e.cur
        }
        return try {
            val r = http.postJson(url, Json.stringify(body))
            when {
                r.isSuccess -> Outcome.SENT
                // Timeout (408), rate limit (429) and server errors (5xx) are retried. Any other
                // failure status is a permanent rejection, and a thrown exception counts as
                // offline.
                r.status == 408 || r.status == 429 || r.status >= 500 -> Outcome.RETRY
                else -> {
                    logger.log(Logger.Level.WARN, "PixelKit: event ${e.eid} refused (${r.status})")
                    Outcome.DROPPED
                }
            }
        } catch (e: Exception) {
            logger.log(Logger.Level.DEBUG, "PixelKit: offline, will retry (${e.message})")
            Outcome.RETRY
        }
    }

    private fun scheduleRetry(delayMs: Long) {
        retry?.cancel()
        // The timer hops back onto io before clearing retry and flushing, so all state changes
        // stay on the io executor.
        retry = scheduler.postDelayed({ io { retry = null; flushNow() } }, delayMs)
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadQueue(): List<QueuedAppEvent> {
        // A missing key means an empty queue. Items that are not maps, or that QueuedAppEvent.from
        // turns into null, are skipped.
        val raw = store.getString(K_QUEUE) ?: return emptyList()
        return try {
            (Json.parse(raw) as? List<Any?>)?.mapNotNull { (it as? Map<String, Any?>)?.let(QueuedAppEvent::from) }
                ?: emptyList()
        } catch (e: Exception) {
            emptyList() // an unreadable queue counts as empty
        }
    }

    private fun saveQueue(q: List<QueuedAppEvent>) {
        // An empty queue removes the key instead of storing an empty list.
        store.putString(K_QUEUE, if (q.isEmpty()) null else Json.stringify(q.map { it.toMap() }))
    }

    // An unreadable list of sent ids is treated as empty. Items that are not strings are ignored.
    private fun sentIds(): List<String> =
        store.getString(K_SENT)?.let { runCatching { (Json.parse(it) as? List<*>)?.filterIsInstance<String>() }.getOrNull() }
            ?: emptyList()

    private fun addSent(eid: String) {
        // Only the newest MAX_SENT_IDS (300) ids are kept, so older deliveries drop out of dedup.
        val ids = (sentIds() + eid).takeLast(MAX_SENT_IDS)
        store.putString(K_SENT, Json.stringify(ids))
    }

    private enum class Outcome { SENT, DROPPED, RETRY }

    public companion object {
        private const val BASE_RETRY_MS = 30_000L
        private const val MAX_RETRY_MS = 6L * 60 * 60_000
        public const val MAX_ATTEMPTS: Int = 15
        public const val MAX_QUEUE: Int = 200
        public const val MAX_SENT_IDS: Int = 300
        /** Events older than this are dropped rather than sent late. */
        public const val MAX_AGE_MS: Long = 30L * 24 * 60 * 60_000
        public const val OPEN_EVERY_MS: Long = 30 * 60_000L

        /**
         * Backoff doubles from 30 s. Attempt 1 waits 30 s, attempt 2 waits 60 s, and attempt 5
         * waits 8 min. Attempt 10 reaches 15,360,000 ms, and from attempt 11 the wait is capped at
         * 6 h (21,600,000 ms). Clamping the shift to 0..20 keeps it from overflowing.
         */
        public fun backoffMs(attempt: Int): Long =
            minOf(MAX_RETRY_MS, BASE_RETRY_MS shl minOf(20, maxOf(0, attempt - 1)))

        // Storage keys.
        public const val K_QUEUE: String = "hz_trk_queue"
        public const val K_SENT: String = "hz_trk_sent"
        public const val K_INSTALLED: String = "hz_trk_installed"
        public const val K_INSTALL_ID: String = "hz_trk_install_id"
        public const val K_LAST_OPEN: String = "hz_trk_last_open"
        public const val K_CLICK: String = "hz_trk_click"
        public const val K_CONSENT: String = "hz_trk_consent"
    }
}
