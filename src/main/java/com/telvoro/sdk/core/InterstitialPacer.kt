/*
 * Decides whether a placement may show fullscreen ads again: intervals live only in memory, while
 * the last show time persists in the store. Pacing only takes effect once recordShown has stored a
 * time for the placement.
 */
package com.telvoro.sdk.core

/**
 * Минимальный интервал между показами fullscreen-рекламы по placement'у.
 * Действующий интервал — `max(local, server)`; время последнего показа
 * хранится в [store] под ключом `KEY_PREFIX + placementKey`.
 */
class InterstitialPacer(
    private val store: KeyValueStore,
    private val clock: Clock = Clock.SYSTEM,
) {
    private val localIntervals = HashMap<String, Int>()
    private val serverIntervals = HashMap<String, Int>()

    /** Локальный минимальный интервал в секундах для placement'а; `<= 0` снимает его. */
    @Synchronized
    fun setLocalMinInterval(placementKey: String, seconds: Int) {
        if (seconds <= 0) localIntervals.remove(placementKey) else localIntervals[placementKey] = seconds
    }

    /** Серверный интервал в секундах для placement'а; `null` или `<= 0` снимает его. */
    @Synchronized
    fun setServerMinInterval(placementKey: String, seconds: Int?) {
        if (seconds != null && seconds > 0) serverIntervals[placementKey] = seconds
        else serverIntervals.remove(placementKey)
    }

    /** Действующий интервал — максимум из локального и серверного. */
    @Synchronized
    fun intervalSeconds(placementKey: String): Int {
        // A missing entry counts as 0, so with neither set the interval is 0 and pacing is off.
        val local = localIntervals[placementKey] ?: 0
        val server = serverIntervals[placementKey] ?: 0
        return maxOf(local, server)
    }

    /** Можно ли показывать сейчас. */
    fun canShow(placementKey: String): Boolean = remainingMs(placementKey) == 0L

    /** Сколько ms осталось до разрешения показа; 0 — можно. */
    fun remainingMs(placementKey: String): Long {
        val interval = intervalSeconds(placementKey)
        if (interval <= 0) return 0L
        // A placement with no recorded show is never delayed.
        val last = store.getLong(KEY_PREFIX + placementKey) ?: return 0L
        // Multiplying by 1000L keeps the math in Long. Example: 30 s interval, last show at 100000
        // ms, now 120000 ms gives 10000 ms left.
        val remaining = (last + interval * 1000L) - clock.nowMs()
        // Negative remainders clamp to 0, which canShow compares against exactly.
        return if (remaining > 0) remaining else 0L
    }

    /** Запомнить время показа. */
    fun recordShown(placementKey: String) {
        store.putLong(KEY_PREFIX + placementKey, clock.nowMs())
    }

    companion object {
        /**
         * Changing this prefix orphans previously stored show times.
         */
        const val KEY_PREFIX = "hz_pace_"
    }
}
