/*
 * Extends SyncTripService as a JobIntentService job, enqueued through the companion's enqueueWork.
 * The job refreshes email templates and per-trip app features, and raises local notifications for
 * activity cutoffs and incomplete surveys. onCreate caches templates and trips from
 * BrTripRepository, and onHandleWork runs the superclass work before syncing that cached template
 * list. The other methods override superclass hooks and hand the syncing to new BrDataManager
 * instances. Repeat work is limited by state kept in Preferences, SurveyPreferences and the trip's
 * lastFeatureCheck; fast trip sync shortens the template and survey windows to 60 seconds.
 */
package com.dalsarel.triptraka.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.LocalNotificationHelper
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.SurveyPreferences
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.BrQuestionnaireRepository
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.models.EmailTemplate
import com.dalsarel.triptraka.models.Trip
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking

class BrSyncTripService : SyncTripService() {

    /**
     * Filled once in onCreate and read by onHandleWork; it stays empty when loading throws, and
     * then onHandleWork syncs no templates.
     */
    private var emailTemplates: List<EmailTemplate> = emptyList()
    private var trips: List<Trip> = emptyList()

    override fun onCreate() {
        super.onCreate()
        // Each call gets its own BrTripRepository. A Throwable from either is logged and
        // swallowed, so the service still starts; a failure in findAll leaves the templates loaded
        // but trips empty.
        try {
            emailTemplates = BrTripRepository(this).findAllEmailTemplates()
            trips = BrTripRepository(this).findAll()

        } catch (ex: Throwable) {
            Log.e(this,"SyncTripException",ex.message,ex)
        }
    }

    override fun onHandleWork(intent: Intent) {
        // The superclass work runs before the throttle check, so only the template sync below is
        // rate limited.
        super.onHandleWork(intent)
        val lastChecked = Preferences(this)
                .lastEmailTemplateSynced
        // A missing or empty timestamp means templates were never synced, so the throttle is
        // skipped. With fast trip sync the window is 60 seconds, otherwise 360 minutes. For
        // example, a timestamp 45 seconds old under fast sync returns here, while one 400 minutes
        // old under normal sync falls through.
        if (!lastChecked.isNullOrEmpty()){
            if (Preferences(this).getFastTripSync()){
                if (Utils.getDateDifferenceSeconds(lastChecked)!!.toInt() < 60)
                    return
            }else{
                if (Utils.getDateDifferenceMins(lastChecked)!!.toInt() < 360)
                    return
            }
        }
        // Templates come from the list cached at onCreate, so entries added to the repository
        // later are only seen by a new service instance.
        emailTemplates.forEach {
            Log.i(this, BrBaseActivity.LOG_TAG, "Checking update for email template ${it.id}")
            BrDataManager().syncEmailtemplate(this,it,true)
        }
        // Stamped after the loop even when the list was empty, which restarts the throttle window
        // either way.
        Preferences(this).lastEmailTemplateSynced = Utils.dateNow
    }

    override fun syncOtherTripFeatures(trip: Trip) {
        // Blocks the job's worker thread, so onHandleWork returns only after the feature sync
        // finishes.
        runBlocking {

            val status = BrDataManager()
                    .getTripStatus(trip.id!!)
            // Falls back to 60 minutes when the status or its pollingFrequency is null. The chosen
            // value is what needsUpdateFeature is asked about before any feature call is made.
            var intervalMinutes = 60
            if (status?.pollingFrequency != null){
                intervalMinutes = status.pollingFrequency!!
            }
            Log.i(context,BrBaseActivity.LOG_TAG,"Polling Frequency $intervalMinutes")
            if (!trip.needsUpdateFeature(intervalMinutes)){
                Log.i(context, BrBaseActivity.LOG_TAG, "Trip features are updated for trip ${trip.id}")
                return@runBlocking
            }
            Log.i(context,BrBaseActivity.LOG_TAG,"Checking update for trip feature ${trip.id}")
            val appFeatures = BrDataManager()
                    .syncTripAppFeatures(trip.id, true)

            // Each feature is taken from the first entry with a matching key; a missing key just
            // skips that feature's follow-up call.
            val benefits = appFeatures.firstOrNull{
                it.key == "Benefits"
            }
            if (benefits != null && benefits.enabled!!) {
                BrDataManager().offers(trip.id)
            }

            val tripInfo = appFeatures.firstOrNull{
                it.key == "TripInfo"
            }
            if (tripInfo != null && tripInfo.enabled!!) {
                BrTripService(context).checkNewTripInfo(trip.id,tripInfo)
            }

            val dailyCruiser = appFeatures.firstOrNull{
                it.key == "DayPlanners"
            }
            // DayPlanners is gated on active, while Benefits and TripInfo are gated on enabled.
            if (dailyCruiser != null && dailyCruiser.active!!){
                BrTripService(context).checkNewDailyCruisers(trip,dailyCruiser)
            }

            // The check time is stored in memory and in the repository only after every follow-up
            // call has returned, so a throw in any of them leaves the previous check time in
            // place.
            trip.lastFeatureCheck = Utils.dateNow
            BrTripRepository(context).updateLastCheckFeature(trip.lastFeatureCheck, trip.id)

            // The broadcast goes out only when a sync actually ran; the early return above skips
            // it.
            sendBroadcastMessage(trip.id)
        }
    }

    override fun checkActivityAlert(trip: Trip) {
        // The superclass check runs first; the reminder logic below applies only to trips in
        // progress.
        super.checkActivityAlert(trip)
        if (!trip.isInProgress)
            return;

        Log.d(context,"ActivityReminder","Checking trip for the activity reminder.")
        val activityFeatures = FeatureRepository(this)
                .getFeatureButtonData("ActivitySelect",trip.id!!)
        if (activityFeatures != null && activityFeatures.activityAlertEnabled!!){
            val alertMessage = activityFeatures.activityAlertMessage
                    ?:""

            val activities = BrTripRepository(this)
                    .findAllActivities(trip.id)

            // Today's date is compared with activity dates as yyyy-MM-dd strings. The time is the
            // clock hour with its AM/PM marker, such as "09 AM", and both are formatted in the
            // default locale.
            val dateNow = SimpleDateFormat("yyyy-MM-dd").format(Date())
            val timeNow = SimpleDateFormat("hh a").format(Date())
            val isFast = Preferences(this)
                    .getFastTripSync()
            Log.d(context,"ActivityReminder",
                    "Trip alert is enabled. Current Date - $dateNow, Current Time - $timeNow, Isfastsync - $isFast")
            activities.forEach {
                if (it?.cutoffReminder == null)
                    return@forEach;
                val reminderTime = Utils.getReadbleTime(it?.cutoffReminder,"hh a")
                Log.d(context,"ActivityReminder","Activity cutoff reminder is $reminderTime")
                // A reminder is due when its formatted time, lowercased, contains the current
                // hour. A cutoffReminder at 09:40 that formats as "09 AM" matches any run from
                // 09:00 to 09:59 on the activity's date. Fast sync skips the hour match, so any
                // activity dated today qualifies.
                if (it?.date == dateNow &&
                        (reminderTime?.trim()?.lowercase()?.contains(timeNow.lowercase())!! || isFast)){
                    // The alerted flag is kept per trip and date, not per activity. After one
                    // reminder, no other activity of that trip fires again that day unless fast
                    // sync is on.
                    val isalert = Preferences(this)
                            .getActivityAlerted(trip.id,dateNow)
                    val cutoff = it.cutOff
                    Log.d(context,"ActivityReminder",
                            "Triggering activity reminder isAlerted: $isalert Cutoff: $cutoff")
                    if ((isalert && !isFast) || cutoff == null)
                        return@forEach;

                    val activityTime = Utils.getReadableDateTime(cutoff)

                    // The literal placeholders $_Date and $_Time in the configured message are
                    // replaced with the cutoff's date in the EEE, MMM dd pattern and with its
                    // readable date-time.
                    val message = alertMessage.replace("\$_Date",Utils.getReadableDateFormat(cutoff,"EEE, MMM dd"))
                            .replace("\$_Time",activityTime)
                    Log.d(context,"ActivityReminder","Triggered activity reminder message: $message")
                    LocalNotificationHelper
                            .sendNotification(this,
                                    "VoyageMate",
                                    message,
                                    trip.id,
                                    it.id!!,
                                    2)
                    Preferences(this)
                            .storeActivityAlerted(trip.id, dateNow,true)
                    // Leaves the whole method after the first notification, so each call sends at
                    // most one activity reminder.
                    return@checkActivityAlert;
                }
            }

        }
    }

    override fun syncOtherFeatures() {
        // Unsent surveys are checked on every call; unsent activity selections only when an active
        // trip id is stored.
        super.syncOtherFeatures()
        val tripId = Preferences(context).getTripActiveId()
        BrDataManager().checkSurveyUnsent()
        if (tripId != null){
            BrDataManager().checkUnsentActivitySelection(tripId)
        }
    }

    override fun checkSurveyAlert() {
        // Survey notifications are considered only for the active trip.
        val tripId = Preferences(context).getTripActiveId()
        if (tripId == null)
            return;

        val featureData = FeatureRepository(this)
                .getAllFeaturebutton(tripId)

        val notificationFeatures = featureData.filter {
            it.key == "Notifications"
        }

        // Each skip inside this forEach uses return@forEach, so the remaining
        // Notifications entries are still checked in that pass.
        notificationFeatures.forEach {
            if (it.isActive){
                val repeatLimit = it.notifyRepeatLimit
                val surveyId = it.surveyId
                if (surveyId == null)
                    return@forEach;
                Log.i(context,"SurveyNotify","Loading survey $surveyId")
                val survey = BrQuestionnaireRepository(this)
                        .findQuestionnaire(tripId,surveyId)
                // A missing survey or a null isCompleted fails this test, so only surveys known to
                // be incomplete can notify.
                if (survey?.isCompleted == false){
                    Log.i(context,"SurveyNotify","Loaded survey locally $surveyId")
                    var lastCheckNotification =
                            SurveyPreferences(this)
                                    .getlastCheckSurveyNotification(surveyId,tripId)

                    Log.i(context,"SurveyNotify","Survey $surveyId" +
                            " Last checked $lastCheckNotification")
                    // Default repeat cycle of 720 minutes (12 hours). Normal sync replaces it with
                    // notifyRepeatMinutes when that is set; fast sync ignores both and waits 60
                    // seconds. Example: with a cycle of 30 and the last notification 20 minutes
                    // ago, the entry is skipped and 20 is logged.
                    var cycle = 12 * 60
                    if(!lastCheckNotification.isNullOrEmpty()) {
                        // "NA" marks a survey whose repeat limit has been reached
                        if (lastCheckNotification == "NA"){
                            Log.i(context,"SurveyNotify","Survey will not " +
                                    "notify because limit has reached.")
                            return@forEach;
                        }

                        if (Preferences(this).getFastTripSync()) {
                            if (Utils.getDateDifferenceSeconds(lastCheckNotification)!!.toInt() < 60) {
                                return@forEach;
                            }
                        } else {
                            if (it.notifyRepeatMinutes != null) {
                                cycle = it.notifyRepeatMinutes!!
                                Log.i(context, "SurveyNotify", "Survey set to notify $surveyId every $cycle")
                            }

                            val elapsedMinutes = Utils.getDateDifferenceMins(lastCheckNotification)!!.toInt()
                            if (elapsedMinutes < cycle) {
                                Log.i(context,"SurveyNotify","Survey will notify in $elapsedMinutes minutes")
                                return@forEach;
                            }
                        }
                    }
                    Log.i(context,"SurveyNotify","Push notification $surveyId $tripId")
                    // The braceless if guards only the notification. The bookkeeping below runs
                    // even when the title or message is null, so the timestamp and count still
                    // advance.
                    if (it.title != null && it.onNotificationMessage != null)
                    LocalNotificationHelper
                            .sendNotification(this,
                                    it.title!!,
                                    it.onNotificationMessage!!,
                                    tripId,
                                    surveyId)
                    Log.i(this,"SurveyNotify","Survey $surveyId with repeat limit $repeatLimit")
                    // A null or zero repeat limit just restamps the time, so the survey keeps
                    // notifying every cycle with no cap. A positive limit counts firings: with
                    // limit 2, the first two firings stamp the time and raise the count to 1 and
                    // then 2. The next firing sends its notification and then writes NA, so later
                    // passes stop.
                    if (repeatLimit != null){
                        if (repeatLimit == 0) {
                            SurveyPreferences(this)
                                    .setlastCheckSurveyNotification(surveyId, tripId, Utils.dateNow)
                        }else{
                            var count = SurveyPreferences(this)
                                    .getlastCheckSurveyNotificationCount(surveyId,tripId)
                            Log.i(this,"SurveyNotify",
                                    "Survey $surveyId with repeat limit $repeatLimit" +
                                            " and already fired $count")
                            if (count < repeatLimit){
                                SurveyPreferences(this)
                                        .setlastCheckSurveyNotification(surveyId, tripId, Utils.dateNow)
                                SurveyPreferences(this)
                                        .setlastCheckSurveyNotificationCount(surveyId,tripId, ++count)
                            }else{
                                SurveyPreferences(this)
                                        .setlastCheckSurveyNotification(surveyId, tripId, "NA")
                            }
                        }
                    }else {
                        SurveyPreferences(this)
                                .setlastCheckSurveyNotification(surveyId, tripId, Utils.dateNow)
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "broadcast.trip.service"
        /**
         * JobIntentService needs every enqueue for one service class to use the same job id, so
         * this id is a fixed constant shared by all callers of enqueueWork.
         */
        private const val JOB_ID = 1000

        fun enqueueWork( context: Context,work: Intent) {
            JobIntentService.enqueueWork(context, BrSyncTripService::class.java, JOB_ID, work)
        }
    }
}
