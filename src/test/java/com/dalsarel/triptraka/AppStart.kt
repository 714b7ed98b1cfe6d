package com.dalsarel.triptraka

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import host.MapRenderer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric the way the launcher does, and reads the screen it reaches. */
object AppStart {
    /** A common phone screen (Robolectric's default is a small 320x470dp one). */
    const val PHONE = "w360dp-h740dp-xxhdpi"

    /**
     * The content providers the manifest declares, created at process start as Android does
     * (Robolectric leaves this out). The Facebook SDK initializes itself in one of them.
     */
    fun createProviders() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName,
            PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        for (provider in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(provider.name) as Class<android.content.ContentProvider>
            Robolectric.buildContentProvider(type).create(provider)
        }
    }

    /**
     * Starts the manifest's launcher activity, waits for the screen it routes to and shows that one.
     * The device-side stand-ins of stubs/host come first: the map renderer is installed here, the
     * shadows are applied by robolectric.properties.
     */
    fun launch(timeoutMillis: Long = 60000): Activity {
        MapRenderer.install()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(launcher)
        val screen = start(nextStarted(timeoutMillis))
        idle(1500)
        return screen
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Runs the main looper while the app's background work goes on, until an activity is started. */
    fun nextStarted(timeoutMillis: Long): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no screen was started within $timeoutMillis ms")
    }

    /** Lets the main looper run until condition holds. */
    fun idleUntil(what: String, timeoutMillis: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("waited in vain for $what")
            idle(20)
        }
    }

    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts of the text views and buttons on screen, in layout order (not hidden, not scrolled or paged away). */
    fun visibleTexts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
