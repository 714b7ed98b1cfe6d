/*
 * Opens the waivers list from the home's feature button, waits until it holds two waivers, then
 * opens one by tapping the row behind its title. The tests accept a waiver and check it on the
 * server and as a read-only page from the reloaded list, accept while offline, and open one with
 * no booking, where accepting is disabled.
 */
package com.dalsarel.triptraka

import android.app.Activity
import android.view.View
import com.dalsarel.triptraka.ExcursionSteps.click
import com.dalsarel.triptraka.ExcursionSteps.texts
import com.dalsarel.triptraka.ExcursionSteps.waitFor
import com.dalsarel.triptraka.ExcursionSteps.waitForDialog
import com.dalsarel.triptraka.activities.ActivityWaiversPage
import com.dalsarel.triptraka.activities.ViewWaiverPage
import com.dalsarel.triptraka.helpers.BrApiHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The activity waivers list, from the home's "Waivers" feature, and one waiver. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class WaiversTest {
    @get:Rule val standIn = PhotoSteps.StandIn()

    private fun openWaiver(home: Activity, title: String): Pair<ActivityController<ActivityWaiversPage>, ViewWaiverPage> {
        home.findViewById<View>(R.id.btn_feature_waivers).performClick()
        val list = ExcursionSteps.started<ActivityWaiversPage>()
        // The list fills after the activity starts, so its size is awaited before any row text is
        // read.
        waitFor("the waivers") { list.get().arrayList.size == 2 }
        AppStart.idle(300)
        assertTrue(texts(list.get().window.decorView).containsAll(listOf("Bike tour waiver", "Wine tasting waiver")))
        return list to tap(list.get(), title)
    }

    private fun tap(list: ActivityWaiversPage, title: String): ViewWaiverPage {
        // isShown skips titles in hidden views, and the !! fails the test when no shown text
        // equals the title.
        ExcursionSteps.find(list.window.decorView) { it.isShown && (it as? android.widget.TextView)?.text == title }!!.let {
            var row = it
            // The title text usually has no click listener of its own, so this climbs to the
            // nearest ancestor that has one, the row.
            while (!row.hasOnClickListeners()) row = row.parent as View
            row.performClick()
        }
        val waiver = ExcursionSteps.next<ViewWaiverPage>()
        AppStart.idle(1500)
        return waiver
    }

    @Test
    fun guestReadsTheBikeWaiverFromTheListAcceptsItThenCanOnlyReadIt() {
        val (list, waiver) = openWaiver(ExcursionSteps.start(), "Bike tour waiver")

        assertTrue(texts(waiver.window.decorView).contains("I ride at my own risk and wear the helmet provided."))
        waiver.findViewById<View>(R.id.btn_accept).performClick()
        waitFor("the waiver to close") { waiver.isFinishing }

        // Queries the waiver status through the API helper, so the acceptance is checked on the
        // server side, not only by the page closing.
        assertEquals(true, runBlocking { BrApiHelper(ExcursionSteps.context).waiverStatus("T100", 1, "G1") }!!.accepted)
        list.pause().resume() // back on the list, which reloads
        waitFor("the accepted mark") { texts(list.get().window.decorView).contains("Accepted") }
        assertFalse(tap(list.get(), "Bike tour waiver").findViewById<View>(R.id.btn_accept).isShown) // read only now
    }

    @Test
    fun offlineAcceptAsksToTryLater() {
        val (_, waiver) = openWaiver(ExcursionSteps.start(), "Wine tasting waiver")

        // The network is cut only after the waiver has loaded, so just the accept call fails.
        ExcursionSteps.network(false)
        waiver.findViewById<View>(R.id.btn_accept).performClick()

        click(waitForDialog("Please try again later."), "OK")
        // A failed accept leaves the page open for a retry.
        assertFalse(waiver.isFinishing)
    }

    @Test
    fun withoutABookingTheWaiverCanBeReadButNotAccepted() {
        val (_, waiver) = openWaiver(ExcursionSteps.start(booking = null), "Bike tour waiver")

        assertTrue(texts(waiver.window.decorView).contains("I ride at my own risk and wear the helmet provided."))
        // Here the button stays shown but disabled, whereas after accepting it is not shown at
        // all.
        assertFalse(waiver.findViewById<View>(R.id.btn_accept).isEnabled)
    }
}
