package com.telvoro.sample

import com.telvoro.sdk.SdkTest
import com.telvoro.sdk.TelvoRo
import com.telvoro.sdk.TelvoRoFullscreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The sample app's start, as the README's start command runs it: Robolectric creates SampleApp
 * from the manifest, the launcher activity opens, the app goes to the background and comes back,
 * and the app-open ad the manager preloaded opens over it.
 */
class SampleAppStartTest : SdkTest() {
    @Test
    fun appOpenAdShowsAfterBackgroundRoundTrip() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("started ${main.get().javaClass.name}")
        val request = awaitRequest("GET /v1/ad?key=pk_demo_app_open")
        listOf("fmt=app_open", "max_rating=PG", "test=1", "sv=android-0.2.0").forEach {
            assertTrue("$it in $request", it in request)
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()

        main.pause().stop()
        println("app went to the background")
        main.restart().start().resume()
        println("app came back to the foreground")

        val overlay = shadowOf(main.get()).nextStartedActivity
        assertEquals(TelvoRoFullscreenActivity::class.java.name, overlay.component?.className)
        val shown = Robolectric.buildActivity(TelvoRoFullscreenActivity::class.java, overlay).setup()
        println("started ${shown.get().javaClass.name} over ${main.get().javaClass.simpleName}")
        awaitRequest("GET /v1/t/impression")
        server.requests().forEach { println("server saw: $it") }
    }
}
