/*
 * Builds one AppTracker per process and feeds it install and app-open events. start wires the
 * tracker to a private SharedPreferences store, a background executor and a handler scheduler,
 * then registers activity callbacks. On the first start of an install, the Play Install Referrer
 * is read once and the click id found in it goes to recordInstall; on later starts flush is called
 * instead. The Lifecycle callbacks then count started activities to call appOpened and flush, and
 * pass launch URLs to handleUrl. Nothing is tracked until start has run, because tracker stays
 * null until then.
 */
package com.telvoro.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.telvoro.sdk.core.AppTracker
import com.telvoro.sdk.core.AppTracking
import com.telvoro.sdk.core.Logger
import com.telvoro.sdk.core.UrlConnectionHttpClient

/**
 * SDK-owned attribution + lifecycle capture.
 *
 *  - **Install + referrer:** on first run the SDK reads the **Google Play Install Referrer** and
 *    submits the click id extracted from it as the install.
 *  - **Session/open:** tracked via [Application.ActivityLifecycleCallbacks] (first activity
 *    started = foreground), which opens the session; the last activity stopped flushes.
 *  - A single [AppTracker] is kept in [tracker].
 */
internal object Tracking {
  /**
   * Preference key whose presence means install attribution has settled; any non-null value
   * counts, and "1" is the value written.
   */
  private const val K_REFERRER_DONE = "hz_trk_referrer_done"

  /**
   * Volatile so threads other than the one that ran start see the assigned tracker; it is never
   * reset to null.
   */
  @Volatile var tracker: AppTracker? = null
    private set

  fun start(context: Context, pixelId: String, endpoint: String, requireConsent: Boolean) {
    // Because of this early return, pixelId, endpoint and requireConsent from later calls are
    // ignored.
    if (tracker != null) return // idempotent — lifecycle callback registered once
    val app = context.applicationContext
    // The same private prefs file is read on every launch, so K_REFERRER_DONE persists across
    // restarts.
    val prefs = app.getSharedPreferences("telvoro_tracking", Context.MODE_PRIVATE)
    val store = PrefsStore(prefs)
    val t = AppTracker(
      pixelId = pixelId,
      endpoint = endpoint,
      http = UrlConnectionHttpClient(userAgent = sdkUserAgent()),
      store = store,
      io = { Io.executor.execute(it) },
      scheduler = HandlerScheduler(),
      logger = LogcatLogger,
      requireConsent = requireConsent,
    )
    // Assigned before the callbacks and the referrer read begin, so a second start call that runs
    // after this line returns early.
    tracker = t
    (app as? Application)?.registerActivityLifecycleCallbacks(Lifecycle(t))
    // Install attribution, once per install.
    if (store.getString(K_REFERRER_DONE) == null) {
      // The callback may run on the calling thread (builder or startConnection failure) or on an
      // Io executor thread (OK response).
      readInstallReferrer(app) { clickId ->
        store.putString(K_REFERRER_DONE, "1") // mark done even when clickId is null so we
        // don't re-query on every launch
        t.recordInstall(clickId)
      }
    } else {
      // An install that is already attributed skips the referrer query and only calls flush.
      t.flush()
    }
  }

  /** Reads the Play Install Referrer and delivers the extracted click id (or null) at most once,
   * ending the referrer connection when it settles. */
  private fun readInstallReferrer(context: Context, done: (String?) -> Unit) {
    // If the builder throws, done(null) runs at once, so the install is recorded without a click
    // id and marked done.
    val client = try {
      InstallReferrerClient.newBuilder(context).build()
    } catch (_: Throwable) {
      done(null)
      return
    }
    // Ensures settle ends the connection and calls done at most once, even if several paths reach
    // it.
    var finished = false
    fun settle(clickId: String?) {
      if (finished) return
      finished = true
      try {
        client.endConnection()
      } catch (_: Throwable) {
      }
      done(clickId)
    }
    try {
      client.startConnection(object : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
          when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
              // Read the referrer off the callback thread; a failed read leaves it null and
              // settle() still fires.
              Io.executor.execute {
                val referrer = try {
                  client.installReferrer.installReferrer
                } catch (_: Exception) {
                  null
                }
                settle(AppTracking.clickIdFromReferrer(referrer))
              }
            }
            // No referrer available -> settled as an install without a click id.
            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR,
            InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR -> settle(null)
            else -> { // e.g. SERVICE_UNAVAILABLE / SERVICE_DISCONNECTED — not marked done, so
              // the referrer is queried again on a later start
              finished = true
              // Setting finished here also blocks any later settle for this connection, so done is
              // never called on this path.
              try {
                client.endConnection()
              } catch (_: Throwable) {
              }
            }
          }
        }

        // A disconnect after setup is ignored; settle depends only on the setup response.
        override fun onInstallReferrerServiceDisconnected() {}
      })
    } catch (e: Throwable) {
      // A throwing startConnection still reaches done(null), so the install is marked done and is
      // not queried again.
      LogcatLogger.log(
        Logger.Level.WARN,
        "TelvoRo: install referrer unavailable (${e.message})",
      )
      done(null)
    }
  }

  /**
   * Counts started activities across the whole app to find foreground entry and exit.
   */
  private class Lifecycle(private val t: AppTracker) : Application.ActivityLifecycleCallbacks {
    private var started = 0
    override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {
      // Hands the launching intent's URL to the tracker, only on a fresh (not restored) creation.
      if (savedInstanceState == null) t.handleUrl(a.intent?.dataString)
    }
    override fun onActivityStarted(a: Activity) {
      // Post-increment compares the old value, so appOpened fires only on the 0 to 1 transition.
      if (started++ == 0) t.appOpened() // 0->1 app entered the foreground -> open session
    }
    override fun onActivityStopped(a: Activity) {
      // The started > 0 guard keeps the count from going negative. For example, if an activity
      // started before registration later stops, started is 0 and the stop is ignored.
      if (started > 0 && --started == 0) t.flush()
    }
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}
  }
}
