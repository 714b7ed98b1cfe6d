/*
 * Round-trips trips, their points of interest and notifications through TripRepository and
 * AccountRepository, building each object with Gson from server-shaped JSON so the field mapping
 * is exercised as well. The first test stores and reads back by id; the second stores the same ids
 * again to show a store replaces rather than adds, then deletes the trip and its POIs.
 */
package com.dalsarel.triptraka.helpers.repository

import com.dalsarel.triptraka.models.GPSDevice
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.Trip
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own database, through the repositories, with objects parsed from the server's JSON. */
@RunWith(RobolectricTestRunner::class)
class TripRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val gson = Gson()

    /** The database helper is a process-wide singleton, so each test starts from the logout wipe. */
    @Before
    fun wipe() {
        BrAccountRepository(context).clearStorage()
    }

    /**
     * Every trip gets Id T1, so storing a second name checks replacement, not a second row.
     */
    private fun trip(name: String) = gson.fromJson(
        """{"Id":"T1","Name":"$name","StartDate":"2030-05-01T00:00:00","EndDate":"2030-05-08T00:00:00","Code":"ABC"}""",
        Trip::class.java)

    private fun poi(id: String, name: String, lat: Double) = gson.fromJson(
        """{"Id":"$id","Name":"$name","Day":1,"Lat":$lat,"Lon":-5.5,"Date":"2030-05-02T08:00:00"}""",
        POI::class.java)

    @Test
    fun storesTripWithPoisAndNotificationAndReadsThemBack() {
        val trips = TripRepository(context)
        trips.store(trip("Baltic"))
        trips.storePoi(poi("P1", "Tallinn", 59.4), "T1")
        trips.storePoi(poi("P2", "Riga", 56.9), "T1")
        val accounts = AccountRepository(context)
        accounts.storeNotification(gson.fromJson(
            """{"Id":"N1","Message":"Welcome aboard","Viewed":false,"TripId":"T1"}""", NotificationItem::class.java))

        // find wraps the result; get() gives null once the trip is gone, as the delete test shows.
        val stored = trips.find("T1").get()!!
        assertEquals("Baltic", stored.name)
        assertEquals("ABC", stored.code)
        assertEquals(listOf("T1"), trips.findAll().map { it.id })
        // Sorted by id because the stored order is not what is checked: P1, P2 gives Tallinn,
        // Riga.
        val pois = trips.findAllPOI("T1").sortedBy { it.id }
        assertEquals(listOf("Tallinn", "Riga"), pois.map { it.name })
        // A 1e-9 tolerance would fail if 59.4 came back through a float, which is about 1.5e-6
        // off.
        assertEquals(59.4, pois[0].latitude!!, 1e-9)
        val notification = accounts.findNotification("N1")!!
        assertEquals("Welcome aboard", notification.message)
        assertEquals(false, notification.viewed)
    }

    @Test
    fun updatesAndDeletes() {
        val trips = TripRepository(context)
        trips.store(trip("Baltic"))
        trips.storePoi(poi("P1", "Tallinn", 59.4), "T1")
        trips.store(trip("Baltic Capitals"))
        assertEquals("Baltic Capitals", trips.find("T1").get()!!.name)
        assertEquals(1, trips.findAll().size)
        // A tracker assigned to the stored trip later is stored with it.
        trips.store(trip("Baltic Capitals").apply { gpsDevice = gson.fromJson("""{"Id":"S9","Name":"Ship tracker"}""", GPSDevice::class.java) })
        assertEquals("Ship tracker", trips.find("T1").get()!!.gpsDevice!!.name)

        val accounts = AccountRepository(context)
        val item = gson.fromJson("""{"Id":"N1","Message":"Hello","Viewed":false}""", NotificationItem::class.java)
        accounts.storeNotification(item)
        item.viewed = true
        // The same object, flipped to viewed, is stored again; one notification, now viewed, shows
        // the store overwrote it by Id.
        accounts.storeNotification(item)
        assertEquals(true, accounts.findNotification("N1")!!.viewed)
        assertEquals(1, accounts.getNotifications().size)

        trips.deleteTripPOI("T1")
        trips.delete("T1")
        assertNull(trips.find("T1").get())
        // With the POIs deleted for T1, findAllPOI gives an empty list rather than null.
        assertTrue(trips.findAllPOI("T1").isEmpty())
    }
}
