package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.fragments.ContactUsFragment
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.services.BrLoginService
import com.dalsarel.triptraka.widgets.BrFeatureButton
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * The home screen. A feature button tap is ignored while the previous one is still being handled;
 * the handlers call setButtonClicked(false) when they are done.
 */
class BrMainPage : MainPage() {
    private var isButtonClicked = false
    private lateinit var btnSurvey: BrFeatureButton
    private lateinit var btnActivitySelect: BrFeatureButton

    override fun contentLayoutResource(): Int {
        return R.layout.content_br_main
    }

    override fun iniViews() {
        super.iniViews()
        btnSurvey = findViewById(R.id.btn_feature_survey)
        btnActivitySelect = findViewById(R.id.btn_feature_activity_select)
        btnSurvey.setOnClickListener(this)
        btnActivitySelect.setOnClickListener(this)
        findViewById<View>(R.id.btn_menu).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        setButtonClicked(false)
        val loginService = BrLoginService(this)
        loginService.refreshToken(BrMainPageTokenCheck(loginService, this))
        showRateDialog()
    }

    override fun updatelayout() {
        val tripId = selectedTrip!!.id!!
        GlobalScope.launch {
            val features = BrDataManager().tripFeatures(tripId)
            runOnUiThread {
                btnSurvey.featureButtonData = features?.firstOrNull { it.key == "Surveys" }
                btnActivitySelect.featureButtonData = features?.firstOrNull { it.key == "ActivitySelect" }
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
            R.id.btn_feature_survey, R.id.btn_feature_activity_select -> actionFeature(v as BrFeatureButton)
            else -> {
                // The remaining ids are the buttons of the menu sheet.
                menuSheetFragment?.dismiss()
                when (v.id) {
                    R.id.btn_refresh_cruise -> actionRefreshCruise()
                    R.id.btn_privacy -> brNavHelper.gotoActivity(PrivacyPage::class.java)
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
        setButtonClicked(true)
        showLoadingMain(true)
        val tripId = selectedTrip!!.id!!
        if (button.id == R.id.btn_feature_survey) {
            val surveyId = Ref.ObjectRef<String?>().apply { element = feature.surveyId }
            GlobalScope.launch {
                GuestSurveyNewTask(surveyId, tripId, this@BrMainPage, "Survey", feature).invokeSuspend()
            }
        } else {
            brApiHelper.getTripActivityPaymentStatus(tripId, callback = PaymentStatusCallback(this, feature))
        }
    }
}
