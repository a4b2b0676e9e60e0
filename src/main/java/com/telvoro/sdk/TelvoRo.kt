/*
 * The SDK's entry object. initialize builds the one AdEngine from the Android-side parts (HTTP
 * client, io executor, main-thread scheduler, preferences, device facts, user key, consent) and
 * registers a ForegroundTracker with the Application; going to the background flushes the
 * mediation reporter. The request configuration and the mediation adapters may be set before or
 * after initialize: both are kept here and handed on once the engine exists.
 */
package com.telvoro.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.telvoro.sdk.core.AdEngine
import com.telvoro.sdk.core.AdServerApi
import com.telvoro.sdk.core.AdvertisingIdInfo
import com.telvoro.sdk.core.AppTracker
import com.telvoro.sdk.core.AppTracking
import com.telvoro.sdk.core.ConsentManager
import com.telvoro.sdk.core.DeviceInfo
import com.telvoro.sdk.core.Logger
import com.telvoro.sdk.core.RequestConfig
import com.telvoro.sdk.core.UrlConnectionHttpClient
import com.telvoro.sdk.core.UserKeyPolicy
import com.telvoro.sdk.mediation.MediationNetworkAdapter
import com.telvoro.sdk.mediation.MediationSettings
import java.util.UUID

/** Entry point of the TelvoRo SDK. */
object TelvoRo {
    private const val DEFAULT_SERVER_URL = "https://ad.adnetwork.example"
    private const val K_INSTALL_ID = "hz_install_id"

    /** The running engine; null until [initialize]. */
    @Volatile
    var engine: AdEngine? = null
        private set

    /** The application context; null until [initialize]. */
    @Volatile
    var context: Context? = null
        private set

    /** This device's test-device hash, to register in [RequestConfig.testDeviceIds]. */
    @Volatile
    var testDeviceHash: String? = null
        private set

    @Volatile private var config = RequestConfig()
    @Volatile private var foreground: ForegroundTracker? = null
    @Volatile private var advertisingId: AdvertisingIdInfo? = null
    private val adapters = LinkedHashMap<String, MediationNetworkAdapter>()

    val isInitialized: Boolean get() = engine != null

    /** The started activity that is in front, if any. */
    val currentActivity: Activity? get() = foreground?.currentActivity

    @JvmStatic
    fun isAppInForeground(): Boolean = foreground?.isForeground() ?: false

    /** Runs [l] each time the app comes back to the foreground. */
    @JvmStatic
    fun addForegroundListener(l: () -> Unit) {
        foreground?.addForegroundListener(l)
    }

    /** Debug messages reach logcat when on; INFO and above otherwise. */
    @JvmStatic
    fun setDebugLogging(enabled: Boolean) {
        LogcatLogger.minLevel = if (enabled) Logger.Level.DEBUG else Logger.Level.INFO
    }

    /**
     * Starts the SDK against [serverUrl]. Later calls keep the first engine. [onComplete] runs on
     * the main thread once the advertising id has been resolved.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, serverUrl: String = DEFAULT_SERVER_URL, onComplete: (() -> Unit)? = null) {
        synchronized(this) {
            if (engine == null) start(context.applicationContext, serverUrl)
        }
        // The io executor is sequential, so this runs after the advertising-id lookup queued by start.
        Io.executor.execute { Handler(Looper.getMainLooper()).post { onComplete?.invoke() } }
    }

    private fun start(app: Context, serverUrl: String) {
        val prefs = PrefsStore(app.getSharedPreferences("telvoro_sdk", Context.MODE_PRIVATE))
        val installId = prefs.getString(K_INSTALL_ID)
            ?: UUID.randomUUID().toString().also { prefs.putString(K_INSTALL_ID, it) }
        val memGb = DeviceFacts.memoryGb(app)
        val hash = DeviceFacts.testDeviceHash(app)
        val consent = ConsentManager(prefs, IabPrefsStore(PreferenceManager.getDefaultSharedPreferences(app)))
        val e = AdEngine(
            api = AdServerApi(
                serverUrl,
                UrlConnectionHttpClient(sdkUserAgent(), acceptLanguage = { sdkAcceptLanguage(app) }),
                LogcatLogger,
            ),
            io = { Io.executor.execute(it) },
            main = HandlerScheduler(),
            store = prefs,
            device = DeviceInfo(
                bundle = app.packageName,
                osVersion = Build.VERSION.RELEASE,
                tier = DeviceFacts.tier(memGb),
                memoryGb = memGb,
                deviceHash = hash,
            ),
            userKeyProvider = {
                UserKeyPolicy.userKey(advertisingId, installId, config.limitedAds, consent.status)
            },
            consent = consent,
            config = config,
            logger = LogcatLogger,
        )
        Io.executor.execute {
            advertisingId = try {
                AdvertisingIdClient.getAdvertisingIdInfo(app).let { AdvertisingIdInfo(it.id, it.isLimitAdTrackingEnabled) }
            } catch (t: Throwable) {
                LogcatLogger.log(Logger.Level.DEBUG, "advertising id unavailable: $t")
                null
            }
        }
        val tracker = ForegroundTracker { e.reporter.flush() }
        (app as? Application)?.registerActivityLifecycleCallbacks(tracker)
        foreground = tracker
        this.context = app
        testDeviceHash = hash
        engine = e
        Inspector.syncShake(app, config.inspectorEnabled)
        initializeAdapters(app)
    }

    /** Hands the current request rules to every registered adapter. */
    private fun initializeAdapters(app: Context) {
        val settings = mediationSettings()
        adapters().values.forEach { it.initialize(app, settings) }
    }

    /** Rules for every later ad request; reaches the engine and the registered adapters at once. */
    @JvmStatic
    fun setRequestConfiguration(c: RequestConfig) {
        config = c
        engine?.config = c
        context?.let { app ->
            Inspector.syncShake(app, c.inspectorEnabled)
            initializeAdapters(app)
        }
    }

    @JvmStatic
    fun getRequestConfiguration(): RequestConfig = config

    /** Adds a network to the waterfall, keyed by its [MediationNetworkAdapter.network]. */
    @JvmStatic
    fun registerMediationAdapter(adapter: MediationNetworkAdapter) {
        synchronized(adapters) { adapters[adapter.network] = adapter }
        context?.let { adapter.initialize(it, mediationSettings()) }
    }

    /** The registered adapters by network. */
    @JvmStatic
    fun adapters(): Map<String, MediationNetworkAdapter> = synchronized(adapters) { LinkedHashMap(adapters) }

    /** The request rules as the adapters receive them. */
    @JvmStatic
    fun mediationSettings(): MediationSettings = MediationSettings(
        childDirected = config.limitedAds,
        maxAdContentRating = config.maxAdContentRating,
        testMode = engine?.isTestMode ?: config.forceTestMode,
    )

    /** Starts app-event tracking (install, opens, deep-link click ids) for [pixelId]. */
    @JvmStatic
    @JvmOverloads
    fun startAppTracking(
        context: Context,
        pixelId: String,
        endpoint: String = AppTracking.DEFAULT_ENDPOINT,
        requireConsent: Boolean = false,
    ) = Tracking.start(context, pixelId, endpoint, requireConsent)

    /** The running tracker, for sign-up and order events; null until [startAppTracking]. */
    @JvmStatic
    fun appTracker(): AppTracker? = Tracking.tracker
}
