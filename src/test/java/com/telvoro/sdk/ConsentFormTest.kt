/*
 * Drives TelvoRoConsentForm under Robolectric and checks what each answer changes. A tap on the
 * dialog's positive or negative button is stored as the engine's consent status, and the next ad
 * request carries it as consent=1 or consent=0. A stored answer comes back without a new dialog,
 * both on a repeat call and when the caller says the region needs no consent. The last test sets
 * the SIM, network, locale and time zone in turn to check the order of region detection, and
 * restores the JVM defaults afterwards.
 */
package com.telvoro.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.telephony.TelephonyManager
import com.telvoro.sample.MainActivity
import com.telvoro.sdk.core.ConsentStatus
import com.telvoro.sdk.core.Hashing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale
import java.util.TimeZone

/** The consent form: asking, storing the answer, and the answer reaching later ad requests. */
class ConsentFormTest : SdkTest() {
    private fun activity(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Shows the form in a consent region and taps [button]; returns what the callback received. */
    private fun answer(activity: Activity, button: Int): ConsentStatus? {
        // Set by the callback, so it stays null until a button is tapped, which the assertion
        // below relies on.
        var got: ConsentStatus? = null
        TelvoRoConsentForm.showIfRequired(activity, true) { got = it }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull("consent dialog shown", dialog)
        assertNull("no answer before a tap", got)
        dialog.getButton(button).performClick()
        // Runs the queued main-looper work, so the click's dismissal and callback have happened
        // before the dialog and the result are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        return got
    }

    private fun loadInterstitial(activity: Activity, key: String) =
        TelvoRoInterstitialAd.load(activity, key, object : AdLoadCallback<TelvoRoInterstitialAd> {
            override fun onAdLoaded(ad: TelvoRoInterstitialAd) {}
            override fun onAdFailedToLoad(error: TelvoRoError) {}
        }, mediationEnabled = false)

    @Test
    fun acceptStoresGrantedAndLaterRequestsCarryIt() {
        val a = activity()
        assertEquals(ConsentStatus.GRANTED, answer(a, AlertDialog.BUTTON_POSITIVE))
        assertEquals(ConsentStatus.GRANTED, TelvoRo.engine!!.consent.status)

        loadInterstitial(a, "pk_consent_accept")
        // awaitRequest looks only at this test's requests, and the placement key in the prefix
        // keeps this request apart from the others.
        awaitRequest("GET /v1/ad?key=pk_consent_accept", "consent=1")

        // Answered once: the form is not asked again, the stored answer comes back.
        ShadowAlertDialog.reset()
        var again: ConsentStatus? = null
        TelvoRoConsentForm.showIfRequired(a, true) { again = it }
        // The reset above cleared the latest dialog, so null here shows that no second dialog was
        // built.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(ConsentStatus.GRANTED, again)
    }

    @Test
    fun declineStoresDeniedAndRequestsUseTheInstallKey() {
        val a = activity()
        assertEquals(ConsentStatus.DENIED, answer(a, AlertDialog.BUTTON_NEGATIVE))
        assertEquals(ConsentStatus.DENIED, TelvoRo.engine!!.consent.status)

        loadInterstitial(a, "pk_consent_decline")
        // The install id is read from the SDK's preferences. After a decline, the request's uk
        // value is "i_" plus the first 32 hex characters of the id's SHA-256, and the trailing &
        // makes sure the value ends there.
        val installId = app.getSharedPreferences("telvoro_sdk", Context.MODE_PRIVATE).getString("hz_install_id", null)!!
        val uk = "i_" + Hashing.sha256Hex(installId).take(32)
        awaitRequest("GET /v1/ad?key=pk_consent_decline", "consent=0", "uk=$uk&")
    }

    @Test
    fun outsideAConsentRegionTheStoredStatusComesBackWithoutADialog() {
        // The status is set directly on the engine with no dialog, so the answer below can only
        // come from storage.
        TelvoRo.engine!!.consent.status = ConsentStatus.DENIED
        var got: ConsentStatus? = null
        TelvoRoConsentForm.showIfRequired(activity(), false) { got = it }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(ConsentStatus.DENIED, got)
    }

    @Test
    fun regionIsDetectedFromSimThenNetworkThenLocaleCountryAndTheTimeZone() {
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        val locale = Locale.getDefault()
        val zone = TimeZone.getDefault()
        // The try/finally restores the default Locale and TimeZone, because both are JVM-wide and
        // would otherwise carry into later tests.
        try {
            // As the locale-only US case below shows, this zone does not make consent required by
            // itself, so the SIM, network and locale cases are judged alone.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dhaka"))
            Locale.setDefault(Locale.US)
            // Sets both country codes on the shadowed TelephonyManager and runs the detection; an
            // empty string stands for a missing code.
            fun detect(sim: String, network: String): Boolean {
                tm.setSimCountryIso(sim); tm.setNetworkCountryIso(network)
                return TelvoRoConsentForm.detectRegionRequiresConsent(app)
            }
            assertTrue("SIM country", detect("de", "us"))
            assertFalse("SIM country wins over the network", detect("us", "de"))
            assertTrue("network country without a SIM", detect("", "fr"))
            assertFalse("locale country without SIM and network", detect("", ""))
            Locale.setDefault(Locale.GERMANY)
            assertTrue("locale country", detect("", ""))
            Locale.setDefault(Locale.US)
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
            // Both country codes are "us" and the locale is US, yet the result is true, so the
            // Berlin zone alone makes consent required here.
            assertTrue("European time zone", detect("us", "us"))

            // Without a caller's flag the form uses this detection.
            TelvoRoConsentForm.showIfRequired(activity()) {}
            // With no flag passed and the Berlin zone still the default, detection finds a consent
            // region and the form shows its dialog.
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        } finally {
            Locale.setDefault(locale)
            TimeZone.setDefault(zone)
        }
    }
}
