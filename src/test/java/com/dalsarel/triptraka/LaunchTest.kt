package com.dalsarel.triptraka

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.activities.NotificationPage
import com.dalsarel.triptraka.activities.NotificationViewPage
import com.dalsarel.triptraka.activities.OnboardQuestionnairePage
import com.dalsarel.triptraka.activities.SplashPage
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.models.Notifications
import com.dalsarel.triptraka.services.BrSyncTripService
import com.dalsarel.triptraka.services.BrTripService
import com.dalsarel.triptraka.services.PushService
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app opened from a push message, a local notification or a link. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = LaunchSteps
    /**
     * A getter, so each use reads the shadow of the current application's notification service.
     */
    private val manager get() = shadowOf(app.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before fun up() = app.startServer()
    @After fun down() = app.stopServer()

    /** The system notification with this title, once posted. */
    private fun posted(title: String): Notification {
        // Matches on the title extra only; if several posts share a title, the last one is
        // returned, which is the latest post.
        val match = { n: Notification -> n.extras.getString(Notification.EXTRA_TITLE) == title }
        app.waitFor("notification $title") { manager.allNotifications.any(match) }
        return manager.allNotifications.last(match)
    }

    /** What tapping the notification starts. */
    private fun tap(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun pushMessageIsPostedAndTappingItOpensThatNotification() {
        app.signIn()
        // signIn passes "fcm-" plus the email to PushService.onNewToken, so this proves the device
        // token was stored from it.
        assertEquals("fcm-ana@example.org", Preferences(app.context).deviceToken)
        app.launch()
        // The id "N2" is what the tapped intent must carry as notif_id and what the server must
        // later mark viewed.
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com")
            .setData(mapOf("title" to "Passport check", "message" to "Names must match your booking.", "id" to "N2")).build()
        // Calls the service as Firebase would, on a created instance, without any real messaging.
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(message)

        val tapped = tap(posted("Passport check"))
        // The notification does not open the notification page directly; it goes through
        // SplashPage, which does the routing.
        assertEquals(SplashPage::class.java.name, tapped.component!!.className)
        assertEquals("N2", tapped.getStringExtra("notif_id"))
        // The unread count is updated off the test thread after the push, so it is polled until it
        // reaches 3.
        app.waitFor("unread count") { MainApplication.getInstance()!!.notificationCount == 3 }

        // SplashPage routes first to NotificationPage, which then opens NotificationViewPage for
        // N2; the two next() calls must follow in this order.
        app.launch(tapped)
        app.next<NotificationPage>()
        val detail = app.next<NotificationViewPage>()
        // The detail joins the title and the message, with the message's first letter in lower
        // case.
        assertTrue(AppStart.visibleTexts(detail).contains("Passport check: names must match your booking."))
        var list: Notifications? = null
        // The callback fires asynchronously, so list stays null until waitFor sees it; opening the
        // detail must have marked N2 viewed on the server.
        BrApiHelper(app.context).getNotifications("true", false) { list = it }
        app.waitFor("server list") { list != null }
        assertEquals(true, list!!.items!!.first { it.id == "N2" }.viewed)
    }

    @Test
    fun surveyReminderOpensItsSurveyAndNewDocumentNoticeOpensTheApp() {
        app.signIn()
        app.launch()
        // Called directly, the survey check posts a reminder that carries trip T100 and survey
        // sv2.
        Robolectric.buildService(BrSyncTripService::class.java).create().get().checkSurveyAlert()
        val reminder = tap(posted("Health questionnaire"))
        assertEquals(listOf("T100", "sv2"), listOf(reminder.getStringExtra("tripId"), reminder.getStringExtra("surveyId")))
        // Lets the main looper run its tasks queued for the next second before stored features are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val tripInfo = FeatureRepository(app.context).getAllFeaturebutton("T100").first { it.key == "TripInfo" }
        // Given the stored TripInfo feature button of T100, this posts the "Cruise Information"
        // notice.
        BrTripService(app.context).checkNewTripInfo("T100", tripInfo)
        val document = tap(posted("Cruise Information"))
        // The document notice carries the trip but no survey, and a tripInfoId starting with CI.
        assertEquals(listOf("T100", null), listOf(document.getStringExtra("tripId"), document.getStringExtra("surveyId")))
        assertTrue(document.getStringExtra("tripInfoId")!!.startsWith("CI"))

        app.launch(reminder)
        assertTrue(AppStart.visibleTexts(app.next<OnboardQuestionnairePage>()).contains("Health questionnaire"))
        app.launch(document) as BrMainPage
        // The document notice lands on the home screen and starts nothing after it.
        assertNull(shadowOf(app.context).nextStartedActivity)
    }

    @Test
    fun linksOpenTheSurveyOrTheMenu() {
        app.signIn()
        // The link is resolved through the package manager to the app's declared handler and given
        // that component, since LaunchSteps.start builds the activity from intent.component.
        fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            val target = app.context.packageManager.resolveActivity(this, 0)!!.activityInfo
            component = ComponentName(target.packageName, target.name)
        }
        app.launch(link("triptraka://app/survey/sv1"))
        assertTrue(AppStart.visibleTexts(app.next<OnboardQuestionnairePage>()).contains("Pre-cruise questionnaire"))
        val home = app.launch(link("triptraka://app/menu")) as BrMainPage
        // The menu link opens the home with its menu sheet already added.
        assertTrue(home.menuSheetFragment!!.isAdded)
    }
}
