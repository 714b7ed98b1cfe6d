package com.dalsarel.triptraka

import backend.BackendServer
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (see README): the backend stand-in on a loopback port, then the app from its
 * launcher, printing the screen it reaches and that screen's visible texts. Runs only with
 * -Dstart=true.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class StartApp {

    @Test
    fun start() {
        assumeTrue(System.getProperty("start") == "true")
        // The backend stand-in on a loopback port, and the app pointed at it (BuildConfig.baseUrl)
        val server = BackendServer.start(0)
        System.setProperty("triptraka.baseUrl", server.baseUrl())
        try {
            AppStart.createProviders()
            val screen = AppStart.launch()
            println("Screen: " + screen.javaClass.name)
            AppStart.visibleTexts(screen).forEach { println("  " + it) }
        } finally {
            System.clearProperty("triptraka.baseUrl")
            server.stop()
        }
    }
}
