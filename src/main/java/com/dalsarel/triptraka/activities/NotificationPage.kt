/*
 * An activity that lists notifications in a Current tab and an Archived tab, using the row list
 * and adapter it inherits from the base recycler activity. loadData rebuilds the rows in a
 * background coroutine from local data (notifications, active guest surveys, questionnaires and
 * feature buttons) and publishes them on the UI thread only if no newer load has started. syncData
 * first asks the data manager to sync the current tab, then calls loadData. The toolbar sync
 * button and the "needs_reload" intent extra both lead to syncData. Row taps open either a guest
 * survey or the notification detail, and viewNotification saves the viewed or acknowledged flag
 * locally before reporting it to the server.
 */
package com.dalsarel.triptraka.activities

import android.util.Log
import android.view.View
import android.widget.Button
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.helpers.repository.BrQuestionnaireRepository
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.models.NotificationItem
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

class NotificationPage : BrBaseRecyclerActivity() {

    lateinit var tabLayout: TabLayout
    /**
     * Set when a survey row is opened, so that onResume reloads once from local data and then
     * clears the flag.
     */
    var surveyClicked = false
    /**
     * Taken from the "needs_reload" extra. When it is true, setUI syncs before loading instead of
     * loading directly.
     */
    var needsInitialSync = false

    /**
     * 0 means the Current tab and 1 means Archived. loadData and syncData read it to decide
     * whether to ask for archived notifications.
     */
    var tabSelected = 0
    /**
     * Each loadData call increments this, and its coroutine keeps its own value. For example, a
     * load gets 1, then a tab switch starts load 2. When load 1 finishes, 1 != 2, so its results
     * are dropped instead of overwriting the newer rows.
     */
    private var loadGeneration = 0

    /**
     * These two lists hold the important and information notifications from the last published
     * load. They are refilled only on the UI thread.
     */
    var importtantNotifications = ArrayList<NotificationItem>()
    var informationNotifications = ArrayList<NotificationItem>()

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("Notification List")

        setHasBack(true)
        setPageTitle(getString(R.string.br_ama_notification_title))
        setHasNotification(false )
        setHasButtonAction(true)

        // Defaults to false when the extra is absent.
        needsInitialSync = intent.getBooleanExtra("needs_reload", false)
    }

    override fun iniViews() {
        super.iniViews()

        recyclerView = findViewById(R.id.recycler_view)
        tabLayout = findViewById(R.id.tab_layout)
        val btnArchive: Button = findViewById(R.id.btn_archive)
        // Stays hidden until a Current-tab load produces at least one row.
        btnArchive.visibility = View.GONE
        // The order the tabs are added sets their positions, and onTabSelected maps those
        // positions to tabSelected.
        tabLayout.addTab(tabLayout.newTab().setText("Current"))
        tabLayout.addTab(tabLayout.newTab().setText("Archived"))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab?.position == 0){
                    tabSelected = 0
                }
                else if (tab?.position == 1){
                    tabSelected = 1
                    btnArchive.visibility = View.GONE
                }
                // Every new selection reloads with forceReload true. Reselecting the same tab does
                // nothing.
                loadData(true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
        btnArchive.setOnClickListener{
            // The first listener given below archives on the server and then reloads. The second
            // one only dismisses the dialog.
            val alertError = showAlertQuestion("ARCHIVE NOTIFICATIONS","Read messages will be archived.", "")
            alertError.setOnClickListener({
                alertError.dismiss()
                showLoadingMain(true)

                // The reload and hiding the loader are posted with runOnUiThread so they touch
                // views on the main thread.
                BrApiHelper(this).archiveNotifications{ runOnUiThread {

                    loadData(true)
                    showLoadingMain(false)
                } }
            },{
               alertError.dismiss()
            })
        }
    }

    override fun setUI() {
        super.setUI()

        // Both paths end in loadData, because syncData calls it once the sync finishes.
        if (needsInitialSync) {
            syncData()
        } else {
            loadData()
        }

        // The toolbar image button becomes the sync control that onClick handles.
        this.getBtnToolbarImageButton().setImageResource(R.drawable.ic_sync)
        this.getBtnToolbarImageButton().visibility = View.VISIBLE
    }

    /**
     * Only onResume passes false. The value is handed to BrDataManager.notifications.
     */
    fun loadData(forceReload: Boolean = true) {
        showProgress(true)
        val archived = tabSelected == 1
        val generation = ++loadGeneration
        // The lists are cleared at once so rows from the previous tab are not shown while the new
        // load runs.
        arrayList.clear()
        importtantNotifications.clear()
        informationNotifications.clear()
        adapter.notifyDataSetChanged()

        GlobalScope.launch {
            // Everything until runOnUiThread runs off the main thread, so rows are collected in a
            // local list rather than in arrayList.
            val rows = ArrayList<Any>()
            val notifList = BrDataManager().notifications(forceReload, archived)
            val surveyList = BrDataManager().guestSurveysActive() // Get active surveys for all trips.
            notifList.forEach { item ->
                val surveyId = item.surveyId
                val tripId = item.tripId

                // Only notifications with both a survey id and a trip id are checked. If the
                // linked questionnaire is completed, surveyCompleted is set, and an unviewed item
                // is also marked viewed through viewNotification.
                if (!surveyId.isNullOrEmpty() && !tripId.isNullOrEmpty()) {
                    val questionnaire = BrQuestionnaireRepository(this@NotificationPage).findQuestionnaire(tripId, surveyId)
                    if (questionnaire != null) {
                        item.surveyCompleted = questionnaire.isCompleted
                        if (item.surveyCompleted && !item.viewed!!){
                            viewNotification(item)
                        }
                    }
                }
            }

            // An item whose important flag is null falls into neither list, so it is left out of
            // the Current tab. It still appears on the Archived tab, which uses the whole
            // notifList.
            val important = notifList.filter { it.important == true }
            val information = notifList.filter { it.important == false }

            Log.d("SURVEYSS", surveyList.size.toString())

            // Add survey items first
            surveyList.forEach { item ->
                val notifItem = NotificationItem(
                    null,
                    "Guest survey is now enabled. Please complete the survey before the end of your cruise.",
                    false,
                    null,
                    surveyId = item.id!!
                )
                // onItemClickListener treats any notifType other than 1 differently, so these
                // survey rows open with the active trip id or with the notification view.
                notifItem.notifType = 2 // This will always be the survey type.
                if (item.tripId != null) {
                    notifItem.tripId = item.tripId
                    // Find the feature button with the survey.
                    val features = FeatureRepository(this@NotificationPage).getAllFeaturebutton(item.tripId!!)
                    // Only feature buttons with the "Notifications" key and this survey's id
                    // match. The first match's message replaces the default text, and only when
                    // both its title and its message are non-null. The title itself is not
                    // applied.
                    val featureButton = features.filter { fb -> fb.key == "Notifications" && fb.surveyId == item.id }
                    if (featureButton.isNotEmpty()) {
                        val onNotificationTitle = featureButton.first().onNotificationTitle
                        val onNotificationMessage = featureButton.first().onNotificationMessage
                        if (onNotificationTitle != null && onNotificationMessage != null) {
                            notifItem.message = onNotificationMessage
                        }
                    }
                }
                // Survey rows are added before any headers, so they appear at the top of both
                // tabs.
                rows.add(notifItem)
            }

            // Then add other notifications, if we are not on the archived tab.
            if (!archived) {
                if (important.isNotEmpty()) {
                    // Headers are plain Strings in the same row list as NotificationItem objects.
                    rows.add(getString(R.string.br_ama_notification_important_header))
                    rows.addAll(important)
                }
                if (information.isNotEmpty()) {
                    rows.add(getString(R.string.br_ama_notification_information_header))
                    rows.addAll(information)
                }
                // This visibility update is a separate UI post and has the same generation guard.
                // Survey rows alone are enough to show the button.
                runOnUiThread {
                    if (generation != loadGeneration) return@runOnUiThread
                    if (rows.isEmpty()){
                        findViewById<Button>(R.id.btn_archive).visibility = View.GONE
                    }else{
                        findViewById<Button>(R.id.btn_archive).visibility = View.VISIBLE
                    }
                }
            } else {
                // The Archived tab adds no headers and does not split important from information.
                rows.addAll(notifList)
            }

            runOnUiThread {
                if (generation != loadGeneration) return@runOnUiThread
                importtantNotifications.clear()
                importtantNotifications.addAll(important)
                informationNotifications.clear()
                informationNotifications.addAll(information)
                arrayList.clear()
                arrayList.addAll(rows)
                showNoResult(arrayList.isEmpty())
                showProgress(false)
                adapter.notifyDataSetChanged()
                // A pending push is only handled after rows are published, so the lookup uses the
                // freshly loaded list.
                checkNotificationPush(notifList)
            }
        }
    }

    fun checkNotificationPush(notifList: List<NotificationItem>) {
        val pushNotificationId = MainApplication.getInstance()!!.pushNotificationId
        if (pushNotificationId.isNotEmpty()) {
            // The id is cleared before the lookup, so a push is handled at most once, even when no
            // item matches it.
            MainApplication.getInstance()!!.pushNotificationId = ""
            val notificationItem = notifList.firstOrNull { it.id.equals(pushNotificationId) }
            notificationItem?.let {
                brNavHelper.gotoNotificationView(notificationItem)
            }
        }
    }

    override fun onItemClickListener(view: View, position: Int) {
        // This cast assumes the tapped position holds a NotificationItem rather than a header
        // String.
        val item = arrayList[position] as NotificationItem
        if (view.id == R.id.txt_survey){
            if (item.surveyId != null) {
                surveyClicked = true
                item.tripId?.let {
                    val questionnaire = BrQuestionnaireRepository(this@NotificationPage).findQuestionnaire(it, item.surveyId!!)
                    // A completed questionnaire shows a thank-you alert and returns before any
                    // navigation. Without a trip id this check is skipped.
                    questionnaire?.takeIf { q -> q.isCompleted }?.let {
                        showAlert("", "This has been completed. Thank you")
                        return
                    }
                }
                // Type 1 items are marked viewed and use their own trip id. Other items use the
                // active trip id from preferences.
                if (item.notifType == 1) {
                    viewNotification(item)
                    brNavHelper.gotoGuestSurvey(item.surveyId!!, item.tripId!!)
                }else{
                    brNavHelper.gotoGuestSurvey(item.surveyId!!, preferences.tripActiveId!!)
                }
            }
        }else {
            // For a tap on the row itself, a survey item that is not type 1 opens the notification
            // view instead of the survey.
            if (item.surveyId != null) {
                surveyClicked = true
                item.tripId?.let {
                    val questionnaire = BrQuestionnaireRepository(this@NotificationPage).findQuestionnaire(it, item.surveyId!!)
                    questionnaire?.takeIf { q -> q.isCompleted }?.let {
                        showAlert("Example Cruises", "This has been completed. Thank you")
                        return
                    }
                }
                if (item.notifType == 1) {
                    viewNotification(item)
                    // Only this branch lowercases the survey id, using the default locale.
                    brNavHelper.gotoGuestSurvey(item.surveyId!!.lowercase(Locale.getDefault()), item.tripId!!)
                }else{
                    brNavHelper.gotoNotificationView(item) }
            } else if (item.id != null) {
                brNavHelper.gotoNotificationView(item)
                item.viewed = true
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Rows are cleared first so the list shows empty while syncing. loadData then reloads with
     * forceReload true.
     */
    private fun syncData() {
        showProgress(true)
        arrayList.clear()
        adapter.notifyDataSetChanged()

        val archived = tabSelected == 1
        BrDataManager().syncNotifications(archived) {
            runOnUiThread {
                showProgress(false)
                loadData()
            }
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)

        if (view.id == R.id.btn_toolbar_action_image) {
            syncData()
        }
    }

    override fun contentLayoutResource(): Int {
       return R.layout.content_notification_recycler
    }

    override fun onResume() {
        super.onResume()
        // Reloads only after a survey was opened, and reads local data instead of forcing a
        // reload.
        if (surveyClicked){
            loadData( forceReload = false)
            surveyClicked = false
        }
    }

    /**
     * Sets either acknowledge or viewed, clears isSynced and saves the item locally. It then
     * recomputes the app's notificationCount from the unread notifications before calling the
     * matching server endpoint, whose callback only logs. Callers in this class use the default,
     * isAcknowledge false.
     */
    fun viewNotification(notifItem: NotificationItem, isAcknowledge: Boolean = false) {
        GlobalScope.launch {

            if (isAcknowledge){
                notifItem.acknowledge = true
            } else {
                notifItem.viewed = true
            }
            notifItem.isSynced = false
            BrDataManager().updateNotification(notifItem)
            MainApplication.getInstance()!!.notificationCount = AccountRepository(this@NotificationPage).unreadnotification.size
            if (isAcknowledge) {
                BrApiHelper(this@NotificationPage).acknowledgeNotification(notifItem.id!!) {
                    Log.d("Notification", "The notification ${notifItem.id} was acknowledge")
                }
            } else {
                BrApiHelper(this@NotificationPage).viewedNotification(notifItem.id!!) {
                    Log.d("Notification", "The notification ${notifItem.id} was viewed")
                }
            }
        }



    }
}
