/*
 * Exercises the home screen reached through CruiseSteps.home(): the trip's feature buttons and
 * their labels, the action buttons, the menu sheet, the notification badge and counts, the survey
 * pre-check and the icons. Any seed edit made before home() shapes the first load, while the
 * rename in badgeMenuHealthSurveyAndRefresh happens after it and only shows once the refresh runs.
 * Data arrives through background work, so each test waits with idleUntil before reading views. It
 * then taps buttons and checks each started screen by its class name, taking the started intents
 * one by one.
 */
package com.dalsarel.triptraka

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalsarel.triptraka.activities.ActivityWaiversPage
import com.dalsarel.triptraka.activities.BrCruiseMapPage
import com.dalsarel.triptraka.activities.BrOffersPage
import com.dalsarel.triptraka.activities.BrOverviewPage
import com.dalsarel.triptraka.activities.ConnectFamilyFriendsPage
import com.dalsarel.triptraka.activities.CruiseInfoPage
import com.dalsarel.triptraka.activities.DiningMenuPage
import com.dalsarel.triptraka.activities.GuestDocsPage
import com.dalsarel.triptraka.activities.GuestSurveyPage
import com.dalsarel.triptraka.activities.NotificationPage
import com.dalsarel.triptraka.activities.NotificationViewPage
import com.dalsarel.triptraka.activities.OnboardQuestionnairePage
import com.dalsarel.triptraka.activities.PrivacyPage
import com.dalsarel.triptraka.activities.SelectExcursionPage
import com.dalsarel.triptraka.activities.SelectActivityPage
import com.dalsarel.triptraka.activities.TravelRequirementsPage
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.models.NotificationItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home screen, its trip feature buttons, menu, badge and survey pre-check (logout and the token check: LogoutTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class HomeTest {
    /**
     * The rule runs around each test, so every test starts from its own server.
     */
    @get:Rule val server = SettingsSteps.Server()

    @Test
    fun homeShowsTheTripsFeaturesAndEachOpensThePageItsKeyNames() {
        val home = CruiseSteps.home().get()
        // The feature buttons appear only once the trip's features are loaded, so the test waits
        // for one of them first.
        AppStart.idleUntil("the trip's feature buttons") { home.findViewById<View>(R.id.btn_feature_trip_info).isShown }
        assertEquals("Danube Discovery", SettingsSteps.text(home, R.id.txt_trip_name))
        val buttons = home.findViewById<ViewGroup>(R.id.layout_feature_buttons)
        // Only visible children are kept, in layout order, so hidden features drop out and the
        // order itself is checked.
        assertEquals(listOf("CRUISE INFORMATION", "DAILY PLANNER", "MY DOCUMENTS", "ITINERARY MAP", "SELECT EXCURSIONS",
            "WAIVERS", "DINING MENUS", "OFFERS", "TRAVEL REQUIREMENTS", "PRE-CRUISE QUESTIONNAIRE"),
            (0 until buttons.childCount).map { buttons.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
                .map { it.findViewById<TextView>(R.id.txt_label).text.toString() })
        // The labels are sized in sp, so they scale with the screen and the user's font size.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, home.resources.displayMetrics).toInt().toFloat(),
            home.findViewById<View>(R.id.btn_feature_trip_info).findViewById<TextView>(R.id.txt_label).textSize)

        // The daily planner's window opens when the cruise starts (May 2027): until then it says so.
        SettingsSteps.click(home, R.id.btn_feature_day_planners)
        // dialog() gives the dialog's title and message as a pair.
        assertEquals("Not yet" to "Day planners appear once your cruise has started.", SettingsSteps.dialog())

        // Each feature button must start exactly its listed page, and only one screen per click,
        // because each check takes the next started intent.
        for ((button, page) in listOf(R.id.btn_feature_trip_info to CruiseInfoPage::class.java,
                R.id.btn_feature_guest_docs to GuestDocsPage::class.java, R.id.btn_feature_map to BrCruiseMapPage::class.java,
                R.id.btn_feature_waivers to ActivityWaiversPage::class.java, R.id.btn_feature_dining_menu to DiningMenuPage::class.java,
                R.id.btn_feature_benefits to BrOffersPage::class.java, R.id.btn_feature_travel_requirements to TravelRequirementsPage::class.java,
                R.id.btn_feature_activity_select to SelectActivityPage::class.java, R.id.btn_feature_survey to OnboardQuestionnairePage::class.java)) {
            home.findViewById<View>(button).performClick()
            val opened = AccountSteps.nextScreen()
            assertEquals(page.name, CruiseSteps.started(opened))
            // Only the travel requirements page is checked for a URL, which points at the server's
            // cruise page for trip T100.
            if (page == TravelRequirementsPage::class.java) assertEquals(SettingsSteps.server.baseUrl() + "web/requirements-cruise-T100.html", opened.getStringExtra("cruiseurl"))
        }

        // The home's own actions: "my cruise" opens the album only once the cruise is under way (not
        // yet here), so the next screen asked for is the overview.
        home.findViewById<View>(R.id.btn_action_my_cruise).performClick()
        // The first nextScreen here follows both the my-cruise click and the overview click, so if
        // my cruise had started a screen, that screen would come first and fail the check.
        for ((action, page) in listOf(R.id.btn_action_overview to BrOverviewPage::class.java,
                R.id.btn_action_cruise_map to BrCruiseMapPage::class.java, R.id.btn_action_connection to ConnectFamilyFriendsPage::class.java)) {
            home.findViewById<View>(action).performClick()
            assertEquals(page.name, CruiseSteps.started(AccountSteps.nextScreen()))
        }
    }

    @Test
    fun badgeMenuHealthSurveyAndRefresh() {
        val home = CruiseSteps.home().get()
        // Three unread messages of the account's cruise wait on the server, and its health survey is open.
        AppStart.idleUntil("the badge") { home.findViewById<View>(R.id.txt_main_notif_count).isShown }
        // The badge is read only after idleUntil finds it shown.
        assertEquals("4", SettingsSteps.text(home, R.id.txt_main_notif_count))
        SettingsSteps.click(home, R.id.btn_main_notification)
        assertEquals(NotificationPage::class.java.name, CruiseSteps.started(AccountSteps.nextScreen()))

        // menu() opens the home's menu sheet and taps the given item.
        CruiseSteps.menu(home, R.id.btn_health_survey)
        val survey = AccountSteps.nextScreen()
        // The health survey opens the questionnaire page for survey sv2, which goes in the
        // survey_id extra.
        assertEquals(OnboardQuestionnairePage::class.java.name to "sv2", CruiseSteps.started(survey) to survey.getStringExtra("survey_id"))

        // The operator renames the cruise; refreshing it shows the new name.
        SettingsSteps.server.editSeed { it.getAsJsonArray("Trips")[0].asJsonObject.addProperty("Name", "Danube Discovery Plus") }
        CruiseSteps.menu(home, R.id.btn_refresh_cruise)
        AppStart.idleUntil("the refreshed cruise") { SettingsSteps.text(home, R.id.txt_trip_name) == "Danube Discovery Plus" }
    }

    @Test
    fun aSurveyAnsweredOnAnotherPhoneIsNotOpenedAgain() {
        // The lambda receives the signed-in token and submits survey sv1 for trip T100 through the
        // API, as a second device would.
        val home = CruiseSteps.home { token ->
            CruiseSteps.post(token, "survey/submit", """{"surveyId":"sv1","tripId":"T100","items":[{"itemId":"12","value":"yes"},{"itemId":"16","value":"3"}]}""")
        }.get()
        AppStart.idleUntil("the survey button") { home.findViewById<View>(R.id.btn_feature_survey).isShown }
        SettingsSteps.click(home, R.id.btn_feature_survey)
        // The survey button now shows the saved-answers dialog instead of opening the
        // questionnaire.
        assertEquals("Pre-cruise questionnaire" to "Your answers are saved.", SettingsSteps.dialog())
    }

    @Test
    fun backHomeTheBellAndTheCountsShowWhatIsLeft() {
        // The controller is kept so that backHome can drive the home's lifecycle when the user
        // returns to it.
        val controller = CruiseSteps.home()
        val home = controller.get()
        // The two count views are looked up once, and the same views are checked after each return
        // home.
        val counts = listOf(R.id.btn_feature_trip_info, R.id.btn_feature_benefits).map { home.findViewById<View>(it).findViewById<TextView>(R.id.txt_count) }
        AppStart.idleUntil("the badge") { SettingsSteps.text(home, R.id.txt_main_notif_count) == "4" }
        // The user reads two of the three messages and the trip sync fetches the cruise's two documents and two offers.
        // Each message's page is asked for as the inbox's tap does: here a tap's intent would carry the
        // inbox's own item, which the tap then marks read (the system hands the page a copy).
        SettingsSteps.click(home, R.id.btn_main_notification)
        val inbox = CruiseSteps.next<NotificationPage>()
        // The inbox fills in the background, so rows are read only once all six entries are
        // loaded.
        AppStart.idleUntil("the messages") { inbox.arrayList.size == 6 }
        for (row in listOf(2, 5)) {
            // Rows 2 and 5 are opened with the inbox's own items, so the marking-read reaches
            // them; each page is closed at once.
            inbox.brNavHelper.gotoNotificationView(inbox.arrayList[row] as NotificationItem)
            CruiseSteps.next<NotificationViewPage>().finish()
        }
        // The sync runs to completion before the home comes back, so the stored documents and
        // offers are already there when it recounts.
        runBlocking { BrDataManager().syncCruiseInfo("T100"); BrDataManager().offers("T100") }
        CruiseSteps.backHome(controller)
        // After two messages are read the badge shows 2, and both feature counts show 2 for the
        // fetched documents and offers.
        AppStart.idleUntil("the counts now") { SettingsSteps.text(home, R.id.txt_main_notif_count) == "2" && counts.all { it.isShown && it.text == "2" } }
        // The user opens the cruise information, then the offers, and comes back.
        SettingsSteps.click(home, R.id.btn_feature_trip_info)
        // Each page is finished only once its list holds both items, so the page has really shown
        // them before the home is checked again.
        CruiseSteps.next<CruiseInfoPage>().also { page -> AppStart.idleUntil("the documents") { page.adapter.itemCount == 2 } }.finish()
        SettingsSteps.click(home, R.id.btn_feature_benefits)
        CruiseSteps.next<BrOffersPage>().also { page -> AppStart.idleUntil("the offers") { page.adapter.itemCount == 2 } }.finish()
        CruiseSteps.backHome(controller)
        // Once both pages have been seen, their count views are no longer shown.
        AppStart.idleUntil("the counts gone") { counts.none { it.isShown } }
    }

    @Test
    fun eachButtonShowsItsOwnIcon() {
        val home = CruiseSteps.home().get()
        AppStart.idleUntil("the trip's feature buttons") { home.findViewById<View>(R.id.btn_feature_survey).isShown }
        // Each icon as drawn on screen: its middle shows the button's own colour.
        val layout = home.findViewById<ViewGroup>(R.id.layout_feature_buttons)
        // The five action buttons plus every child of the feature layout, and each one's icon must
        // be shown, including features that the first test filters out.
        val colours = (listOf(R.id.btn_action_my_cruise, R.id.btn_action_cruise_map, R.id.btn_action_overview, R.id.btn_action_connection,
                R.id.btn_action_add_cruise).map { home.findViewById<View>(it) } + (0 until layout.childCount).map { layout.getChildAt(it) }).map {
            val icon = it.findViewById<ImageView>(R.id.img_btn_icon)
            assertTrue(icon.isShown)
            // The icon is drawn into a bitmap of its own size and its centre pixel is read; a zero
            // width or height would make createBitmap throw.
            Bitmap.createBitmap(icon.width, icon.height, Bitmap.Config.ARGB_8888).also { shot -> icon.draw(Canvas(shot)) }.getPixel(icon.width / 2, icon.height / 2)
        }
        // Only fully opaque, non-white centres count, so an icon drawn white, blank or in a shared
        // colour lowers the distinct total below 15.
        assertEquals(15, colours.filter { Color.alpha(it) == 255 && it != Color.WHITE }.distinct().size)
    }

    @Test
    fun aTripWhoseStatusAsksForTheWebPagesOpensThemOnTheirUrls() {
        // Setting both status flags before home() makes the survey and activity buttons open web
        // pages instead of the native ones.
        SettingsSteps.server.editSeed { seed -> InfoSteps.trip(seed).getAsJsonObject("Status").run { addProperty("ShowQuestionnaire", true); addProperty("ShowActivitySelect", true) } }
        val home = CruiseSteps.home().get()
        AppStart.idleUntil("the survey button") { home.findViewById<View>(R.id.btn_feature_survey).isShown }
        for ((button, page, name) in listOf(Triple(R.id.btn_feature_survey, GuestSurveyPage::class.java, "questionnaire"),
                Triple(R.id.btn_feature_activity_select, SelectExcursionPage::class.java, "excursions"))) {
            home.findViewById<View>(button).performClick()
            val web = AccountSteps.open<android.app.Activity>()
            // The page class and the URL come as a pair; for "excursions" the URL is baseUrl +
            // "web/excursions-T100.html".
            assertEquals(page to SettingsSteps.server.baseUrl() + "web/$name-T100.html",
                web.javaClass to shadowOf(web.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
        }
    }

    @Test
    fun withoutAPolicyUrlPrivacyShowsTheText() {
        // Without PrivacyPolicyURL in the features content, the privacy item opens the text page
        // PrivacyPage instead of the web page that InfoPagesTest checks.
        SettingsSteps.server.editSeed { it.getAsJsonObject("FeaturesContent").remove("PrivacyPolicyURL") }
        val home = CruiseSteps.home().get()
        CruiseSteps.menu(home, R.id.btn_privacy)
        assertEquals(PrivacyPage::class.java.name, CruiseSteps.started(AccountSteps.nextScreen()))
    }
}
