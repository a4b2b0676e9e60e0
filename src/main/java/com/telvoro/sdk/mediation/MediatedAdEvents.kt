/*
 * Callbacks an adapter fires as a shown ad moves through its lifecycle.
 */
package com.telvoro.sdk.mediation

/** Normalised lifecycle events reported by adapters back to the mediator. */
interface MediatedAdEvents {
    fun onShown() {}
    fun onDismissed() {}
    /**
     * onClicked, onImpression and onPaid have no default body, so every implementer must handle
     * them.
     */
    fun onClicked()
    fun onImpression()
    fun onFailedToShow(message: String) {}
    fun onRewarded(type: String, amount: Int) {}
    fun onPaid(valueMicros: Long, currencyCode: String)
}
