/*
 * Shows one notification, passed in the launching intent, as a one-item recycler list and reports
 * when the user views or acknowledges it. iniData reads the intent extras, iniViews binds the
 * acknowledgement checkbox, and setUI adds the item to the list and sets the checkbox state, so
 * notifItem must be set before setUI reads it. viewNotification updates the local record,
 * refreshes the app-wide unread count and then tells the server. The surveyClicked flag carries a
 * survey tap across to onResume, which reloads the survey's completion state.
 */
package com.dalsarel.triptraka.activities

import android.os.Parcelable
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.helpers.repository.BrQuestionnaireRepository
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.widgets.BrCheckbox

open class NotificationViewPage : BrBaseRecyclerActivity() {

    /**
     * When true, back navigation opens the notification list page and finishes this activity
     * instead of using the default back behaviour.
     */
    var isDirect = false
    /**
     * Set when a survey link is tapped, so onResume refreshes survey completion once on return and
     * then clears it.
     */
    var surveyClicked = false

    lateinit var notifItem: NotificationItem
    lateinit var chkAcknowledge: BrCheckbox

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("View Notification")

        // INSTANTIATE THE UI THINGS
        hasBack = true
        pageTitle = getString(R.string.br_ama_mynotification_title)
        hasNotification = false

        val data = intent.getParcelableExtra<Parcelable>("notif_item")
        // The cast throws if the extra is missing or is not a NotificationItem.
        notifItem = data as NotificationItem
        isDirect = intent.getBooleanExtra("is_direct", false)

        // Sets the expanded state before setUI hands the item to the adapter.
        notifItem.isExpanded = true
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_notification_view
    }

    override fun iniViews() {
        super.iniViews()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        chkAcknowledge = findViewById(R.id.chk_understand)
        chkAcknowledge.setOnClickListener(this)
    }

    override fun setUI() {
        super.setUI()

        arrayList.add(notifItem)
        adapter.notifyDataSetChanged()

        // Items without an id are never reported and always hide the checkbox. For items with an
        // id, the !! calls throw if viewed, requireAcknowledgement or acknowledge is null.
        if (notifItem.id != null) {
            if (!notifItem.viewed!!) {
                viewNotification()
            }

            if (!notifItem.requireAcknowledgement!!) {
                chkAcknowledge.visibility = View.GONE
            } else if (notifItem.acknowledge!!) {
                chkAcknowledge.visibility = View.VISIBLE
                chkAcknowledge.isChecked = true
                chkAcknowledge.isEnabled = false
            }
        } else {
            chkAcknowledge.visibility = View.GONE
        }
    }

    /**
     * Sets either acknowledge, locking the checkbox, or viewed, but never both in one call. It
     * then flags the record as unsynced, saves it through BrDataManager, recounts unread
     * notifications from AccountRepository into MainApplication, and calls the matching API
     * endpoint, whose callback only logs.
     */
    fun viewNotification(isAcknowledge: Boolean = false) {
        if (isAcknowledge) {
            notifItem.acknowledge = true
            chkAcknowledge.isChecked = true
            chkAcknowledge.isEnabled = false
        } else {
            notifItem.viewed = true
        }

        notifItem.isSynced = false

        val manager = BrDataManager()
        manager.updateNotification(notifItem)

        MainApplication.instance!!.notificationCount = AccountRepository(this).unreadnotification.size

        if (isAcknowledge) {
            BrApiHelper(this).acknowledgeNotification(notifItem.id!!) {
                Log.d("Notification", "The notification ${notifItem.id} was acknowledge")
            }
        } else {
            BrApiHelper(this).viewedNotification(notifItem.id!!) {
                Log.d("Notification", "The notification ${notifItem.id} was viewed")
            }
        }
    }

    /**
     * Only taps on the survey view act. tripId!! throws if a survey id is present but the trip id
     * is null.
     */
    override fun onItemClickListener(view: View, position: Int) {
        val notifItem = arrayList[position] as NotificationItem
        if (view.id == R.id.txt_survey) {
            if (notifItem.surveyId != null) {
                surveyClicked = true

                brNavHelper.gotoGuestSurvey(notifItem.surveyId!!, notifItem.tripId!!)
            }
        }
    }

    fun loadData() {
        // The list holds only the item added in setUI, so index 0 is the notification shown.
        // Completion is written both to that entry and to the notifItem field.
        val notifItem = arrayList[0] as NotificationItem
        val surveyId = notifItem.surveyId
        // If the survey id is null or empty, or no questionnaire is stored, the item is left
        // unchanged but the list still redraws.
        if (!surveyId.isNullOrEmpty()) {
            val repo = BrQuestionnaireRepository(this)
            val response = repo.findQuestionnaire(notifItem.tripId!!, surveyId)

            if (response != null) {
                notifItem.surveyCompleted = response.isCompleted
                this.notifItem.surveyCompleted = response.isCompleted
            }
        }

        adapter.notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.chk_understand -> {
                // viewNotification disables the checkbox, so the acknowledgement can be sent only
                // once per screen.
                viewNotification(true)
            }
            R.id.btn_confirm -> {
                deleteCruise()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (surveyClicked) {
            loadData()
            // Clearing the flag keeps later resumes that follow no survey visit from reloading.
            surveyClicked = false
        }
    }

    override fun onBackPressed() {
        if (isDirect) {
            brNavHelper.gotoNotificationPage()
            finish()
        } else {
            super.onBackPressed()
        }
    }

    private fun deleteCruise() {
    }
}
