package com.dalsarel.triptraka.activities

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.fragments.ContactUsFragment
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.models.CustomIcon
import com.dalsarel.triptraka.services.BrLoginService
import com.dalsarel.triptraka.widgets.BrFeatureButton
import com.dalsarel.triptraka.widgets.CustomButtonWithLabel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * The home screen. A feature button tap is ignored while the previous one is still being handled;
 * the handlers call setButtonClicked(false) when they are done.
 */
class BrMainPage : MainPage() {
    private var isButtonClicked = false
    private val featureButtons = ArrayList<BrFeatureButton>()

    // The bell is counted on each resume (onResume), so not also as the views are set up.
    init { isNotificationLoadInitial = false }

    /** The pages a feature key opens with no more than the active trip. */
    private val featurePages = mapOf("TripInfo" to CruiseInfoPage::class.java, "DayPlanners" to DailyCruiserPage::class.java,
        "GuestDocs" to GuestDocsPage::class.java, "Benefits" to BrOffersPage::class.java,
        "DiningMenu" to DiningMenuPage::class.java, "Waivers" to ActivityWaiversPage::class.java)

    override fun contentLayoutResource(): Int {
        return R.layout.content_br_main
    }

    override fun iniViews() {
        super.iniViews()
        val layout = findViewById<ViewGroup>(R.id.layout_feature_buttons)
        for (i in 0 until layout.childCount) featureButtons.add(layout.getChildAt(i) as BrFeatureButton)
        featureButtons.forEach { it.setOnClickListener(this) }
        findViewById<View>(R.id.btn_menu).setOnClickListener(this)
        for ((id, action, icon) in listOf(Triple(R.id.btn_action_my_cruise, R.string.act_my_cruise, R.drawable.ic_home_my_cruise),
                Triple(R.id.btn_action_cruise_map, R.string.act_cruise_map, R.drawable.ic_home_map),
                Triple(R.id.btn_action_overview, R.string.act_overview, R.drawable.ic_home_overview),
                Triple(R.id.btn_action_connection, R.string.act_connection, R.drawable.ic_home_connect),
                Triple(R.id.btn_action_add_cruise, R.string.act_add_cruise, R.drawable.ic_home_add_cruise))) {
            val button = findViewById<CustomButtonWithLabel>(id)
            button.setData(CustomIcon(getString(action), icon, null, button.findViewById<TextView>(R.id.txt_icon).text.toString(), R.color.colorPrimary))
            button.setOnClickListener(customActions)
        }
        findViewById<View>(R.id.txt_trip_name).setOnClickListener { brNavHelper.gotoActivity(BrSwitchCruisePage::class.java) }
        findViewById<View>(R.id.btn_main_notification).setOnClickListener { brNavHelper.gotoNotificationPage() }
        txtNotificationCount = findViewById(R.id.txt_main_notif_count)
    }

    /**
     * The home has no toolbar; its own bell (ids of its own, as the hidden toolbar has the usual ones)
     * carries the count of unread messages and open surveys.
     */
    override fun setNotificationCount() {
        val count = mainApplication.notificationCount
        txtNotificationCount.text = "$count"
        txtNotificationCount.visibility = if (count != 0) View.VISIBLE else View.GONE
    }

    /** The menu's health-survey item opens the trip's first active "Notifications" survey. */
    override fun showMenu() {
        super.showMenu()
        menuSheetFragment!!.setMenuSurvey(FeatureRepository(this).getAllFeaturebutton(preferences.tripActiveId!!).filter { it.key == "Notifications" && it.isActive })
    }

    override fun onResume() {
        super.onResume()
        setButtonClicked(false)
        // Back on the home, the bell and the buttons' counts show what is left unread and unopened.
        loadNotification()
        if (selectedTrip != null) updatelayout()
        val loginService = BrLoginService(this)
        loginService.refreshToken(BrMainPageTokenCheck(loginService, this))
        showRateDialog()
    }

    override fun updatelayout() {
        val tripId = selectedTrip!!.id!!
        findViewById<TextView>(R.id.txt_trip_name).text = selectedTrip!!.name
        GlobalScope.launch {
            val features = BrDataManager().tripFeatures(tripId)
            // Documents that arrived while their page was closed, counted on the page's button.
            val repository = BrTripRepository(this@BrMainPage)
            val notViewed = mapOf("TripInfo" to repository.findAllCruiseInfosNotViewed(tripId).size,
                "DayPlanners" to repository.findAllDailyCruiserNotViewed(tripId).size,
                "Benefits" to repository.findAllCruiseOffersNotViewed(tripId).size)
            runOnUiThread {
                // A result for a trip the home no longer shows (switched or removed meanwhile) is dropped.
                if (selectedTrip?.id != tripId) return@runOnUiThread
                featureButtons.forEach { button ->
                    button.featureButtonData = features?.firstOrNull { it.key == button.featureName }
                    button.setCount(notViewed[button.featureName] ?: 0)
                }
            }
        }
    }

    fun setButtonClicked(clicked: Boolean) {
        isButtonClicked = clicked
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_menu -> showMenu()
            in featureButtons.map { it.id } -> actionFeature(v as BrFeatureButton)
            else -> {
                // The remaining ids are the buttons of the menu sheet.
                menuSheetFragment?.dismiss()
                when (v.id) {
                    R.id.btn_refresh_cruise -> actionRefreshCruise()
                    // The server's policy page when it gives one, else the policy text it sends.
                    R.id.btn_privacy -> FeatureRepository(this).featureContent?.privacyPolicyURL.let { url ->
                        if (url.isNullOrEmpty()) brNavHelper.gotoActivity(PrivacyPage::class.java)
                        else startActivity(Intent(this, PrivacyPolicyWebPage::class.java).putExtra("url", url)) }
                    R.id.btn_about -> brNavHelper.gotoActivity(AboutPage::class.java)
                    R.id.btn_contact -> ContactUsFragment(brNavHelper).show(supportFragmentManager, null)
                    R.id.btn_logout -> brNavHelper.logout(this)
                    R.id.btn_console -> brNavHelper.gotoActivity(ConsoleLogPage::class.java)
                    R.id.btn_add_cruise -> brNavHelper.gotoActivity(BookingCodePage::class.java)
                    R.id.btn_account_profile -> brNavHelper.gotoActivity(AccountProfilePage::class.java)
                    R.id.btn_faqs -> brNavHelper.gotoActivity(FaqsPage::class.java)
                }
            }
        }
    }

    private fun actionFeature(button: BrFeatureButton) {
        val feature = button.featureButtonData ?: return
        if (isButtonClicked) return
        val tripId = selectedTrip!!.id!!
        // Outside its window (or switched off by the server) a feature shows why instead of opening.
        if (!feature.isActive) {
            feature.onInactiveMessage?.let { showAlert(feature.onInactiveTitle ?: "", it) }
            return
        }
        // The trip status can ask for the operator's web questionnaire or excursion selection in place
        // of the native pages (Show…); it opens on its url while enabled (…Enabled), else says why.
        val status = BrTripRepository(this).findTripStatus(tripId)
        val web = when (feature.key) {
            "Surveys" -> if (status?.showQuestionnaire == true) Triple(GuestSurveyPage::class.java,
                status.questionnaireUrl.takeIf { status.questionnaireEnabled == true }, status.noQuestionnaireMessage) else null
            "ActivitySelect" -> if (status?.showActivitySelect == true) Triple(SelectExcursionPage::class.java,
                status.activitySelectUrl.takeIf { status.activitySelectEnabled == true }, feature.onInactiveMessage) else null
            else -> null
        }
        if (web != null) {
            if (web.second != null) startActivity(Intent(this, web.first).putExtra("url", web.second))
            else web.third?.let { showAlert("", it) }
            return
        }
        when (feature.key) {
            "Surveys" -> {
                setButtonClicked(true)
                showLoadingMain(true)
                val surveyId = Ref.ObjectRef<String?>().apply { element = feature.surveyId }
                GlobalScope.launch {
                    GuestSurveyNewTask(surveyId, tripId, this@BrMainPage, "Survey", feature).invokeSuspend()
                }
            }
            "ActivitySelect" -> {
                setButtonClicked(true)
                showLoadingMain(true)
                brApiHelper.getTripActivityPaymentStatus(tripId, callback = PaymentStatusCallback(this, feature))
            }
            "ItineraryMap" -> {
                // The feature's message page comes first until the user ticks "don't show again"
                // there (stored on the feature, so it is read back here).
                val map = FeatureRepository(this).getFeatureButtonData("ItineraryMap", tripId)
                if (!map?.onShowMessage.isNullOrEmpty() && map?.dont_show != true) brNavHelper.gotoItineraryMapMessage(map!!)
                else brNavHelper.gotoMap()
            }
            "TravelRequirements" -> startActivity(Intent(this, TravelRequirementsPage::class.java)
                .putExtra("cruiseurl", feature.cruiseUrl).putExtra("regionurl", feature.regionUrl)
                .putExtra("cruisetab", feature.cruiseTabText).putExtra("regiontab", feature.regionTabText))
            else -> featurePages[feature.key]?.let { brNavHelper.gotoActivity(it) }
        }
    }
}
