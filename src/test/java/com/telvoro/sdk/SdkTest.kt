package com.telvoro.sdk

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.telvoro.adserver.StubAdServer
import com.telvoro.sdk.core.RequestConfig
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Base of the tests that run the SDK under Robolectric: SampleApp (from the manifest) starts the
 * SDK against the ad-server stand-in, and the SDK's process-wide state is cleared after each test
 * so the next test's application starts it afresh.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun resetSdk() {
        TelvoRoPreloader.stopAll()
        Inspector.syncShake(app, false)
        for (name in listOf("engine", "context", "foreground")) setStatic(TelvoRo::class.java, name, null)
        setStatic(TelvoRo::class.java, "config", RequestConfig())
        (field(TelvoRo::class.java, "adapters").get(null) as MutableMap<*, *>).clear()
        setStatic(Tracking::class.java, "tracker", null)
        seen = server.requests().size
    }

    companion object {
        lateinit var server: StubAdServer

        /** Requests before this index belong to earlier tests. */
        private var seen = 0

        @JvmStatic
        @BeforeClass
        fun startServer() {
            if (!::server.isInitialized) server = StubAdServer.start(0)
            System.setProperty("telvoro.server.url", server.url())
        }

        private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
        private fun setStatic(c: Class<*>, name: String, v: Any?) = field(c, name).set(null, v)

        /** Runs the main looper, letting time pass, until [cond] holds. */
        fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
            val end = System.nanoTime() + timeoutMs * 1_000_000
            while (!cond()) {
                check(System.nanoTime() < end) { "timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(5)
            }
        }

        /** This test's server requests that start with [prefix] (`METHOD path`), oldest first. */
        fun requests(prefix: String): List<String> = server.requests().drop(seen).filter { it.startsWith(prefix) }

        /** Waits for a request to the server that starts with [prefix] and contains [parts]. */
        fun awaitRequest(prefix: String, vararg parts: String): String {
            var found: String? = null
            waitFor("request $prefix ${parts.toList()}") {
                found = requests(prefix).lastOrNull { r -> parts.all { it in r } }
                found != null
            }
            return found!!
        }

        /** Runs a public load call and waits for the ad. */
        fun <A> load(loader: (AdLoadCallback<A>) -> Unit): A {
            var ad: A? = null
            var error: TelvoRoError? = null
            loader(object : AdLoadCallback<A> {
                override fun onAdLoaded(ad2: A) { ad = ad2 }
                override fun onAdFailedToLoad(e: TelvoRoError) { error = e }
            })
            waitFor("the load") { ad != null || error != null }
            return ad ?: throw AssertionError("load failed: $error")
        }

        /** Runs a public load call and waits for its failure. */
        fun <A> loadError(loader: (AdLoadCallback<A>) -> Unit): TelvoRoError {
            var error: TelvoRoError? = null
            loader(object : AdLoadCallback<A> {
                override fun onAdLoaded(ad: A) = throw AssertionError("loaded")
                override fun onAdFailedToLoad(e: TelvoRoError) { error = e }
            })
            waitFor("the failure") { error != null }
            return error!!
        }
    }
}
