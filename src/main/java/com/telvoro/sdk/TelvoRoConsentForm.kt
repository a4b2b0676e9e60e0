/*
 * Shows a two-button consent dialog and stores the user's choice in the engine's consent manager.
 * showIfRequired takes the caller's region flag, or detects one from the SIM, network or locale
 * country plus the timezone, and asks the consent manager whether a form is needed. show builds
 * the dialog from mutable static texts that are read each time it runs.
 */
package com.telvoro.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import com.telvoro.sdk.core.ConsentManager
import com.telvoro.sdk.core.ConsentStatus

/**
 * Reference consent UI. The texts and the privacy link can be changed through
 * the getters/setters; defaults come from the device locale.
 */
object TelvoRoConsentForm {
    fun interface OnConsentResult { fun onResult(status: ConsentStatus) }

    @JvmStatic
    var title = "Your privacy"
    @JvmStatic
    var message = "This app shows halal, family-safe ads from TelvoRo." +
        " Ads are never personalised and no audio ads are played" +
        " without your action.\n\n" +
        "With your permission, a one-way hash of your device's" +
        " advertising ID is used to limit how often you see the" +
        " same ad and to detect fraud. Without it, an app-only" +
        " random ID is used instead. You can change this any time" +
        " in the app's settings."
    @JvmStatic
    var acceptLabel = "Accept"
    @JvmStatic
    var declineLabel = "Decline"
    /**
     * Computed once, when the object is first initialised, from the default locale; a later locale
     * change has no effect unless this is reassigned.
     */
    @JvmStatic
    var privacyUrl: String? = defaultPrivacyUrl(java.util.Locale.getDefault().language)
    /**
     * Picks the Bengali label only when the language is exactly bn, whereas defaultPrivacyUrl
     * lowercases the language and accepts any bn prefix.
     */
    @JvmStatic
    var privacyLabel = if (java.util.Locale.getDefault()
            .language == "bn"
    ) "প্রাইভেসি নীতি" else "Privacy policy"

    /**
     * Example: "bn-BD" or "BN" take the first branch, while null or "en" take the else branch.
     */
    @JvmStatic
    fun defaultPrivacyUrl(language: String?): String =
        if (language?.lowercase()
                ?.startsWith("bn") == true
        ) "https://adsdk.example/bn/privacy"
        else "https://adsdk.example/privacy"


    /** Shows the dialog only if the consent manager says it is required.
     * [regionRequiresConsent] = null → best-effort detection from the
     * SIM/network/locale country. */
    @JvmStatic
    @JvmOverloads
    fun showIfRequired(
        activity: Activity,
        regionRequiresConsent: Boolean? = null,
        callback: OnConsentResult
    ) {
        val engine = TelvoRo.engine
        // Without an engine there is no consent manager to read or update, so the callback gets
        // UNKNOWN at once.
        if (engine == null) {
            callback.onResult(ConsentStatus.UNKNOWN); return
        }
        // Only null triggers detection; an explicit true or false from the caller is used as
        // given.
        val needs = regionRequiresConsent ?: detectRegionRequiresConsent(activity)
        // When no form is needed, the callback still fires, with the status the manager already
        // holds.
        if (!engine.consent.shouldShowForm(needs)) {
            callback.onResult(engine.consent.status); return
        }
        show(activity, callback)
    }

    @JvmStatic
    fun show(activity: Activity, callback: OnConsentResult) {
        val engine = TelvoRo.engine
        if (engine == null || activity.isFinishing) {
            callback.onResult(ConsentStatus.UNKNOWN); return
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(acceptLabel) { d, _ ->
                engine.consent.status = ConsentStatus.GRANTED
                // Dismisses and reports only after the status is stored, so a callback that reads
                // the manager sees the new value.
                d.dismiss(); callback.onResult(ConsentStatus.GRANTED)
            }.setNegativeButton(declineLabel) { d, _ ->
                engine.consent.status = ConsentStatus.DENIED
                d.dismiss(); callback.onResult(ConsentStatus.DENIED)
            }
        // Only an https link adds a neutral button; a null or non-https value leaves the dialog
        // with two buttons.
        val url = privacyUrl?.takeIf { it.startsWith("https://") }
        if (url != null) builder.setNeutralButton(privacyLabel, null)
        val dialog = builder.show()
        if (url != null) {
            // set manually after show() so a tap opens the policy instead of dismissing
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
    }

    /** Best-effort "is this user in a consent-required region?":
     * SIM country → network country → locale country, paired with the
     * device timezone via ConsentManager.regionRequiresConsent. */
    @JvmStatic
    fun detectRegionRequiresConsent(context: Context): Boolean {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Only two-letter codes count; an empty or longer value falls through to the next source.
        fun cc(raw: String?) = raw?.takeIf { it.length == 2 }
        val country = cc(tm?.simCountryIso) ?: cc(tm?.networkCountryIso)
        ?: java.util.Locale.getDefault().country.takeIf { it.length == 2 }
        // The country can still be null if no source gives a two-letter code.
        return ConsentManager.regionRequiresConsent(country, java.util.TimeZone.getDefault().id)
    }
}
