/*
 * Checks the information pages reached from the signed-in home: about and licences, privacy, FAQs,
 * the overview and find-out-more slideshows, and the travel requirements tabs. The SignedInCruise
 * rule starts the server, signs in, adds the trip and launches the home before each test. Pages
 * come from the menu sheet (fromMenu), from a feature button or through BrNavHelper.
 * cruise.started builds each page from the intent the app started. The checks read visible texts
 * and the WebView shadow's last loaded URL or data.
 */
package com.dalsarel.triptraka

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dalsarel.triptraka.InfoSteps.tapRow
import com.dalsarel.triptraka.InfoSteps.waitUntil
import com.dalsarel.triptraka.activities.AboutPage
import com.dalsarel.triptraka.activities.BrLicensesWebView
import com.dalsarel.triptraka.activities.BrOverviewPage
import com.dalsarel.triptraka.activities.FaqsPage
import com.dalsarel.triptraka.activities.FindOutMorePage
import com.dalsarel.triptraka.activities.PrivacyPolicyWebPage
import com.dalsarel.triptraka.activities.TravelRequirementsPage
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Information pages, travel requirements, the web pages on BrWebView (the questionnaire and excursion ones from the home: HomeTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class InfoPagesTest {
    /**
     * before() runs for each test: it starts a server on a free port, signs Ana in, registers
     * booking B1001, makes T100 active and launches the home.
     */
    @get:Rule val cruise = SignedInCruise()

    /** The home's menu sheet, then one of its items. */
    private fun <T : Activity> fromMenu(item: Int, page: Class<T>): T {
        cruise.home.findViewById<View>(R.id.btn_menu).performClick()
        // The menu sheet fragment exists only after the click's work has run, and the `!!` below
        // fails if it hasn't.
        AppStart.idle(300)
        cruise.home.menuSheetFragment!!.requireView().findViewById<View>(item).performClick()
        // started checks that the next started intent names this page, then builds the page from
        // that same intent and runs it through setup.
        return cruise.started(page)
    }

    /**
     * Joining with newlines lets a question and its answer be matched as one "question\nanswer"
     * string.
     */
    private fun texts(activity: Activity) = AppStart.visibleTexts(activity).joinToString("\n")

    private fun web(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webview))

    @Test
    fun aboutShowsBothVersionsAndTheLicencesAndPrivacyShowsThePolicy() {
        val about = fromMenu(R.id.btn_about, AboutPage::class.java)
        waitUntil("the about text") { about.findViewById<View>(R.id.layout_thirdparty).isShown }
        val text = about.findViewById<TextView>(R.id.txt_data).text.toString()
        // The text is passed as the failure message, so a mismatch shows what the page showed.
        assertTrue(text, text.contains("App Version 6.20.591") && text.contains("API Version: v1"))
        about.findViewById<View>(R.id.txt_thirdparty).performClick()
        val licences = cruise.started(BrLicensesWebView::class.java)
        // The licences are loaded as HTML data, not from a URL, so lastLoadData is checked instead
        // of lastLoadedUrl.
        waitUntil("the licences") { web(licences).lastLoadData?.data?.contains("<title>Open source licences</title>") == true }

        // The server gives the policy's page (without one: HomeTest).
        val privacy = fromMenu(R.id.btn_privacy, PrivacyPolicyWebPage::class.java)
        assertEquals(cruise.server.baseUrl() + "web/privacy.html", web(privacy).lastLoadedUrl)
        assertTrue(texts(privacy), texts(privacy).contains("Privacy Policy"))
    }

    @Test
    fun faqsAreFetchedAndExpandOnTap() {
        val faqs = fromMenu(R.id.btn_faqs, FaqsPage::class.java)
        // The page fetches its questions in the background, so the test waits for all three.
        waitUntil("the questions") { faqs.adapter.itemCount == 3 }
        faqs.recyclerView.tapRow(0, R.id.layout_header)
        faqs.recyclerView.tapRow(0, null) // the next frame binds the row again
        // The first question's answer follows its question, while another answer stays hidden
        // because only the tapped row expands.
        assertTrue(texts(faqs).contains("How do I add my cruise?\nEnter your booking number and last name under Add cruise."))
        assertTrue(!texts(faqs).contains("Everyone on your list of family and friends."))
    }

    @Test
    fun overviewAndFindOutMoreSlides() {
        // The overview from the home's action button; find out more, which nothing starts, as the home opens pages.
        val overview = { cruise.home.findViewById<View>(R.id.btn_action_overview).performClick(); cruise.started(BrOverviewPage::class.java) }
        // Each opener is paired with its slide count: 7 for the overview and 3 for find out more.
        for ((open, slides) in listOf(overview to 7, { cruise.open(FindOutMorePage::class.java) } to 3)) {
            val slideshow = open()
            val pager = slideshow.findViewById<ViewPager>(R.id.pager_overview)
            assertEquals(slides, pager.adapter!!.count)
            // The pager's adapter and the page indicator must agree on the count.
            assertEquals(slides, slideshow.findViewById<com.rd.PageIndicatorView>(R.id.page_ind_view).count)
            // Moving to index slides − 1 shows the last slide, for example index 6 of the
            // overview's 7.
            pager.currentItem = slides - 1
            AppStart.idle(300)
            val shown = (pager.adapter as FragmentPagerAdapter).getItem(slides - 1).requireView().findViewById<TextView>(R.id.txt_overview)
            assertTrue(shown.isShown)
            // The count tells which slideshow is open, and so which closing text its last slide
            // should show.
            assertEquals(if (slides == 7) "Get notifications from the ship." else "They receive your postcards by email.", shown.text.toString())
        }
    }

    @Test
    fun travelRequirementsShowTheFeaturesTwoPagesInTabs() {
        // feature() waits until the button is shown before tapping it, since it appears only with
        // the trip's features.
        val page = cruise.feature(R.id.btn_feature_travel_requirements, TravelRequirementsPage::class.java)
        val tabs = page.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Your cruise", "Your destinations"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The first tab loads the cruise requirements page of trip T100 as soon as the page opens.
        assertEquals(cruise.server.baseUrl() + "web/requirements-cruise-T100.html", web(page).lastLoadedUrl)
        tabs.getTabAt(1)!!.select()
        AppStart.idle(300)
        // Selecting the second tab and idling switches the web view to the region page of the same
        // trip.
        assertEquals(cruise.server.baseUrl() + "web/requirements-region-T100.html", web(page).lastLoadedUrl)
    }
}
