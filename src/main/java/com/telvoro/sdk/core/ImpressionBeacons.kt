/*
 * Tracks one ad's impression lifecycle with one-shot flags: onRendered must come first, and
 * onViewable and claimReward refuse until it has, returning false on every refused or repeated
 * call. Flag changes happen under the object's lock, so concurrent callers send each beacon once.
 */
package com.telvoro.sdk.core

/**
 * Beacon'ы показа креатива: `impression`, `viewable` и отметка награды
 * срабатывают не более одного раза. В тестовом режиме к beacon'ам добавляется
 * `test=1`. [onPaid] вызывается с [com.telvoro.sdk.core.AdResponse.paid]
 * на событии viewable только для нетестовой рекламы.
 */
class ImpressionBeacons(
    private val ad: AdResponse,
    private val send: (String, Map<String, String>) -> Unit,
    /** Добавлять `test=1` к beacon'ам. */
    private val testMode: Boolean = false,
    private val onPaid: ((AdValue) -> Unit)? = null,
) {
    /**
     * Nothing resets these flags, so each instance serves a single showing.
     */
    private var rendered = false
    private var viewed = false
    private var rewarded = false

    /** Дополнительные параметры beacon'ов: `test=1` в тестовом режиме. */
    private val extra: Map<String, String> get() = if (testMode) mapOf("test" to "1") else emptyMap()

    /** Показ начался — шлёт `impression` один раз. */
    @Synchronized fun onRendered(): Boolean {
        if (rendered) return false
        rendered = true
        send(ad.tracking.impression, extra)
        return true
    }

    /** Креатив стал видимым после показа — шлёт `viewable` один раз. */
    @Synchronized fun onViewable(): Boolean {
        // A viewable call before rendering leaves viewed false, so a later call after rendering
        // can still send it.
        if (!rendered || viewed) return false
        viewed = true
        send(ad.tracking.viewable, extra)
        // Paid value is reported only for real, non-test ads.
        ad.paid?.let {
            // Runs while the lock is held, after the viewable beacon has been sent.
            if (!testMode && !ad.test) onPaid?.invoke(it)
        }
        return true
    }

    /** Отмечает награду один раз, если показ начался и у рекламы есть
     * reward-complete beacon. */
    @Synchronized fun claimReward(): Boolean {
        // Sends no beacon itself; an ad with no rewardComplete URL can never claim a reward.
        if (!rendered || rewarded || ad.tracking.rewardComplete == null) return false
        rewarded = true
        return true
    }

    /** URL клика с `test=1` в тестовом режиме; `null`, если клика нет. */
    fun clickUrl(): String? = ad.tracking.click?.let { Urls.append(it, extra) }

    val wasRendered: Boolean @Synchronized get() = rendered
    /** Креатив просмотрен (viewable отправлен). */
    val wasViewed: Boolean @Synchronized get() = viewed
}
