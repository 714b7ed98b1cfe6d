/*
 * Runs a multi-page survey screen. loadData fetches the account status and the survey in the
 * background and splits the survey items into numbered pages in hashMapList. initializeSurvey then
 * builds one SurveyFragment per page for the ViewPager, and updateUI and updateProgress refresh
 * the buttons, headers and progress bar. The save button either moves forward one page after
 * checking that page's mandatory items or, on the last page, checks every page and submits all
 * answered items. iniViews uses the adapter created in iniData and reads tripId set there, so
 * iniData must run first.
 */
package com.dalsarel.triptraka.abstracts

import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.adapters.FragmentViewPagerAdapter
import com.dalsarel.triptraka.fragments.SurveyFragment
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.SurveyPreferences
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.BrQuestionnaireRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.SurveyItemRequest
import com.dalsarel.triptraka.models.SurveyItemResponse
import com.dalsarel.triptraka.models.SurveyResponse
import com.dalsarel.triptraka.models.SurveySubmitRequest
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.widgets.BrButton
import com.dalsarel.triptraka.widgets.BrTextView
import com.dalsarel.triptraka.widgets.StickyNestedScrollView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Abstract activity base for survey screens; subclasses may override initializeSurvey and
 * updateProgress to change how pages are built and how progress is shown.
 */
abstract class BaseSurvey: BrBaseActivity() {

    lateinit var tripId: String

    @JvmField var surveyResponse: SurveyResponse? = null
    @JvmField var activeTrip: Trip? = null
    /**
     * Set in loadData when the account can preview or select trips. When true, the submit button
     * is disabled and ignored, and failed page validation does not stop moving forward.
     */
    var isPreviewer: Boolean = false
    var isStarted: Boolean = false
    private var accountStatus: AccountStatus? = null
    /**
     * Counted once in loadData from items whose isQuestion is true, excluding page separators; it
     * is the denominator of the progress percentage.
     */
    var totalQuestions: Int = 0
    var questionAnswered: Int = 0

    /**
     * Keys are page numbers starting at 1, matching currentPage; these lists are what validation,
     * progress, local saving and submission read.
     */
    var hashMapList = HashMap<Int, ArrayList<SurveyItemResponse>>()
    var fragments: ArrayList<Fragment> = ArrayList()

    /**
     * One-based page number, while ViewPager positions are zero-based, so every page change sets
     * item currentPage - 1.
     */
    var currentPage: Int = 1
    var pageTotalCount: Int = 0

    /**
     * surveyMasterId comes from the intent and keys the fetch and local storage; surveyId is taken
     * from the fetched response and is what the submit request carries.
     */
    var surveyMasterId: String = ""
    var surveyId: String = ""

    lateinit var viewPager: ViewPager
    lateinit var fragmentPagerAdapter: FragmentViewPagerAdapter

    private lateinit var layoutRatingGroup: ViewGroup

    fun getSurveyResponse() = surveyResponse
    fun getActiveTrip() = activeTrip

    override fun contentLayoutResource(): Int {
        return R.layout.content_onboardquestionnaire
    }

    override fun iniData() {
        super.iniData()
        setHasBack(true)
        setHasNotification(false)
        fragmentPagerAdapter = FragmentViewPagerAdapter(supportFragmentManager, this.fragments)

        // This local variable shadows the surveyId property, so only surveyMasterId is filled from
        // the intent here.
        var surveyId: String? = intent.getStringExtra("survey_id")

        // Throws if the activity was started without a trip_id extra.
        tripId = intent.getStringExtra("trip_id")!!

        activeTrip = TripRepository(this).find(tripId).get()

        if (surveyId != null)
            surveyMasterId = surveyId

    }

    override fun iniViews() {
        super.iniViews()

        viewPager = findViewById(R.id.view_pager)
        viewPager.adapter = fragmentPagerAdapter

        layoutRatingGroup = findViewById(R.id.layout_rating_guide)
        findViewById<BrButton>(R.id.btn_save).setOnClickListener {
            Utils.hideKeyboard(this)

            // Last page: validate everything and submit instead of advancing.
            if (currentPage == pageTotalCount) {

                if (isPreviewer)
                    return@setOnClickListener

                val surveyRequest = SurveySubmitRequest(this.surveyId, this.tripId)
                val items = ArrayList<SurveyItemRequest>()

                // Becomes true if any mandatory item on any page, not only the current one, has an
                // empty guestResponse.
                var hasValidation = false

                hashMapList.forEach {
                    val itemList = it.value

                    itemList.forEach { itemResponse ->

                        if (!itemResponse.guestResponse.isNullOrEmpty()) {

                            if (itemResponse.id!! == "260") {
                                Log.d("GuestResponse",itemResponse.guestResponse!!)
                            }

                            // Only items with a non-empty guestResponse are sent; unanswered
                            // optional items are left out of the request.
                            items.add(SurveyItemRequest(itemResponse.id, itemResponse.guestResponse!!))
                        }

                        if (itemResponse.guestResponse.isNullOrEmpty() && itemResponse.mandatory!!) {
                            hasValidation = true
                        }
                    }

                }

                if (hasValidation.not()) {
                    val surveyPreferences = SurveyPreferences(this)
                    surveyPreferences.setlastCheckSurveyNotification(this.surveyMasterId,this.tripId,"")

                    activeTrip?.logCustomEvent("survey_submit_pressed")

                    surveyRequest.items = items
                    // submitSurvey works asynchronously, so the completion flag and local saves
                    // below happen right away without waiting for the server result.
                    surveyRequest.let { submitSurvey(it) }

                    surveyResponse!!.isCompleted = true

                    val repository = BrQuestionnaireRepository(this)
                    repository.updateSurvey(surveyResponse!!)

                    updateData()

                }else {
                    (fragments.get(currentPage - 1) as SurveyFragment).showValidation()

                    val message = getString(R.string.br_ama_oncruisesurvey_dialog_validation_error_mandatory_message)
                    showAlert("", message)
                }

                return@setOnClickListener
            }

            // Not the last page: validate only the current page off the main thread, then switch
            // pages back on it.
            showLoadingMain(true)

            GlobalScope.launch {

                // The labelled run returns false at the first unanswered mandatory item on the
                // current page; a page number with no entry in hashMapList counts as valid.
                val isValid = run state@ {
                    if (hashMapList.get(currentPage) != null) {

                        val questionItems = hashMapList.get(currentPage)
                        var isValid = true

                        questionItems!!.forEach {
                            if (it.hasResponse().not() && it.mandatory!!) {
                                isValid = false
                                return@state isValid
                            }
                        }

                        isValid
                    } else {
                        true
                    }
                }

                runOnUiThread {

                    showLoadingMain(false)


                    // Previewers skip the block and advance even when the page is invalid.
                    if (isValid.not() && isPreviewer.not()) {
                        (fragments.get(currentPage - 1) as SurveyFragment).showValidation()

                        val message = getString(R.string.br_ama_oncruisesurvey_dialog_validation_error_mandatory_message)
                        showAlert("", message)
                    } else {
                        // Scrolls the outer container to the top before showing the next page.
                        findViewById<StickyNestedScrollView>(R.id.parent_scroll).scrollTo(0, 0)
                        currentPage += 1

                        viewPager.setCurrentItem(currentPage - 1, false)

                        updateUI()
                    }

                }
            }
        }

        findViewById<BrButton>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }

        loadData()
    }

    /**
     * Sends the request through the API helper and reports the result in an alert whose click
     * closes the activity. Only a response with success true records the submission on the active
     * trip, sets isSubmitted and saves the survey locally.
     */
    fun submitSurvey(request: SurveySubmitRequest) {

        showLoadingMain(true)

        GlobalScope.launch {

            getBrApiHelper().submitSurvey(request) { response ->

                Log.d("SubmitSurvey", response.toString())

                runOnUiThread {
                    showLoadingMain(false)

                    // Empty means success or no usable response; the alert then falls back to the
                    // fixed success title, otherwise it shows the server's error text.
                    val responseMessage = if (response?.success != null) {

                        if (response.success == true) {
                            activeTrip?.let { surveyResponse!!.recordSubmitted(it) }

                            surveyResponse!!.isSubmitted = true
                            val repository = BrQuestionnaireRepository(this@BaseSurvey)
                            repository.updateSurvey(surveyResponse!!)

                            ""
                        }
                        else if (response.error != null)
                            response.error!!
                        else
                            ""
                    } else
                        ""

                    val alert = showAlert(responseMessage.ifEmpty {"Saved Successfully"}, "")
                    alert.setOnClickListener({
                        alert.dismiss()
                        finish()}, null) }
            }
        }
    }

    /**
     * Flattens every page into one list in the map's iteration order and stores the answers
     * locally under surveyMasterId and tripId.
     */
    fun updateData(){
        val itemResponse = ArrayList<SurveyItemResponse>()

        hashMapList.forEach { it ->

            it.value.forEach { responseItem -> itemResponse.add(responseItem) }
        }

        BrQuestionnaireRepository(this).updateResponse(surveyMasterId,tripId,itemResponse)
    }

    /**
     * On the first page it saves answers and leaves only if the survey is optional or already
     * completed; if no survey was loaded it does nothing. On later pages it steps back one page
     * and saves.
     */
    override fun onBackPressed() {
        Utils.hideKeyboard(this)

        if (currentPage == 1) {
            updateData()
            surveyResponse?.let {
                if (it.mandatory!!.not()) {
                    super.onBackPressed()
                } else {
                    if (it.isCompleted) {
                        super.onBackPressed()
                    } else {
                        showAlert("","Please complete the survey")
                    }
                }
            }

            return
        }

        currentPage -= 1
        viewPager.setCurrentItem(currentPage - 1, false)

        updateData()
        updateUI()
    }

    /**
     * Loads account status and the survey on a background coroutine; UI work is posted back with
     * runOnUiThread. A response with a null id leaves the pages empty and the activity finishes.
     */
    fun loadData() {
        showLoadingMain(true)

        GlobalScope.launch {
            val dataManager = BrDataManager()

            accountStatus = dataManager.accountStatus()

            accountStatus?.let {
                // Either flag is enough to make the user a previewer.
                isPreviewer = it.canPreview!! || it.canSelectTrip!!
            }

            // The survey id is lowercased with the default locale before the fetch.
            val response = BrDataManager().surveyQuestionnaires(surveyMasterId.lowercase(Locale.getDefault()),tripId, true)

            response?.let {

                if (it.id == null)
                    return@let

                surveyResponse = it
                surveyResponse?.sortItems()

                surveyId = surveyResponse!!.surveyId!!
                isStarted = surveyResponse!!.isStarted

                var itemSet = ArrayList<SurveyItemResponse>()
                // Page counter: every separator item closes the current page and moves to the next
                // number. Example: items [A, B, sep, C] give page 1 = [A, B] and page 2 = [C];
                // [sep, A] gives an empty page 1 and page 2 = [A]; [A, sep] gives only page 1 =
                // [A], since the last-item check runs only for non-separator items.
                var pointer = 1

                // Items of type 15 separate the survey into pages
                surveyResponse!!.itemResponses!!.forEachIndexed { index, itemResponse ->
                    if (itemResponse.type == 15)
                    {
                        var dataItems = ArrayList<SurveyItemResponse>()
                        // Copied because itemSet is cleared and reused right after.
                        dataItems.addAll(itemSet)
                        hashMapList.set(pointer,dataItems)

                        itemSet.clear()

                        pointer+=1
                    }
                    else {
                        itemSet.add(itemResponse)

                        if (itemResponse.isQuestion)
                            totalQuestions+=1

                        if (index == (surveyResponse!!.itemResponses!!.size - 1)) {
                            var dataItems = ArrayList<SurveyItemResponse>()
                            dataItems.addAll(itemSet)
                            hashMapList.set(pointer,dataItems)
                        }
                    }
                }

                runOnUiThread {

                    // An already completed survey shows the completed message, using fallback
                    // texts when the response has none, and closes the screen on click instead of
                    // building pages.
                    if (surveyResponse?.isCompleted == true) {
                        Log.d("SURVEYYY",surveyResponse.toString())

                        val dialog = showAlert(surveyResponse?.completedTitle ?: "Survey Already Completed",
                                surveyResponse?.completedMessage ?: "This has been completed. Thank you.")
                        dialog.setOnClickListener({
                            dialog.dismiss()
                            finish()
                        }, null)

                        return@runOnUiThread
                    }

                    showLoadingMain(false)
                    initializeSurvey()
                    updateUI()

                    activeTrip?.let { surveyResponse!!.recordSurveyOpen(it) }
                }

            }

            if (response?.id == null) {
                runOnUiThread {
                    showLoadingMain(false)
                    finish()
                }
            }
        }
    }

    /**
     * Refreshes controls for currentPage: the save button reads Submit only on the last page, the
     * header and description show only on page 1, progress shows only with more than one page, and
     * back shows after page 1.
     */
    fun updateUI()
    {
        findViewById<BrButton>(R.id.btn_save).visibility = View.VISIBLE

        if (pageTotalCount == currentPage) {
            // On the last page, previewers cannot press Submit.
            findViewById<BrButton>(R.id.btn_save).isEnabled = !isPreviewer
            findViewById<BrButton>(R.id.btn_save).setText(getString(R.string.button_submit))
        } else {
            findViewById<BrButton>(R.id.btn_save).isEnabled = true
            findViewById<BrButton>(R.id.btn_save).setText(getString(R.string.addphoto_button_next))
        }
        findViewById<BrTextView>(R.id.txt_header).visibility = if (currentPage == 1) View.VISIBLE else View.GONE
        findViewById<BrTextView>(R.id.txt_description).visibility = if (currentPage == 1) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.layout_progress).visibility = if (pageTotalCount > 1) View.VISIBLE else View.GONE
        findViewById<BrButton>(R.id.btn_back).visibility = if (currentPage > 1) View.VISIBLE else View.GONE

        findViewById<BrTextView>(R.id.txt_header).text = surveyResponse!!.title
        findViewById<BrTextView>(R.id.txt_description).text = Html.fromHtml(surveyResponse!!.description)

        // Requires the pages to exist, so it must run after initializeSurvey has filled fragments.
        var fragment = fragments.get(currentPage - 1) as SurveyFragment
        if (fragment.hasRating)
        {
            // The rating guide is shown, and tagged "sticky", only when the current page has
            // rating items; otherwise it is hidden with an empty tag.
            layoutRatingGroup.tag = "sticky"
            layoutRatingGroup.visibility = View.VISIBLE
        } else {
            layoutRatingGroup.tag = ""
            Log.d("HAS_RATING","Rating ${fragment.hasRating}")
            layoutRatingGroup.visibility = View.GONE
        }
        viewPager.requestLayout()

        updateProgress()

    }

    /**
     * Builds the fragments in ascending page order, because iterating the HashMap directly gives
     * no order guarantee.
     */
    open fun initializeSurvey() {
        findViewById<LinearLayout>(R.id.layout_header).visibility = View.VISIBLE

        val mapSorted: MutableMap<Int, ArrayList<SurveyItemResponse>> = LinkedHashMap()

        hashMapList.keys.sorted().forEach {
            mapSorted[it] = hashMapList[it]!!
        }

        mapSorted.forEach {
            Log.d("VALUESURVEY","${it.key} - ${it.value}")
            fragments.add(SurveyFragment.newInstance(it.value))
        }

        // pageTotalCount equals the number of pages found, which decides when the save button
        // switches to Submit.
        pageTotalCount = fragments.size
        fragmentPagerAdapter.notifyDataSetChanged()
    }

    /**
     * Recounts answered questions across all pages on every call rather than tracking changes.
     */
    open fun updateProgress() {
        questionAnswered = 0

        hashMapList.forEach { map ->
            val rejectedList = map.value.filter {
                if (it.isQuestion && it.hasResponse())
                    return@filter true

                false
            }

            questionAnswered += rejectedList.size
        }

        Log.d("Questionss","$questionAnswered / $totalQuestions")
        // Zero questions gives 0% instead of dividing by zero. Example: 3 answered out of 8 gives
        // 37.5, shown as 38%.
        val progress = if (totalQuestions == 0) 0f else ((questionAnswered.toFloat() / totalQuestions) * 100)
        findViewById<ProgressBar>(R.id.progress_bar).progress = progress.roundToInt()
        findViewById<BrTextView>(R.id.lbl_progress).text = "${progress.roundToInt()}%"

        // The first time any question has an answer, the survey is marked started and saved once;
        // isStarted stops later calls from saving again.
        if (isStarted.not() && questionAnswered != 0) {
            isStarted = true

            surveyResponse!!.isStarted = true

            val repository = BrQuestionnaireRepository(this)
            repository.updateSurvey(surveyResponse!!)
        }
    }

}
