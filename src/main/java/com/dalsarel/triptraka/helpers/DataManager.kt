/*
 * Gives the app one suspend-style entry point for trips, photos ("trip updates"), POIs,
 * notifications, account data, e-mail recipients and scheduled background work. Most reads look in
 * a local repository or Preferences first and call an ApiHelper or BrApiHelper only when nothing
 * is cached, when a reload is forced or when a stored timestamp says the copy is stale. Callback
 * APIs are turned into suspend functions with suspendCancellableCoroutine, and API results are
 * written to the repositories before the caller is resumed. Several methods hand their
 * continuation to a separate callback class or top-level function, which then does the storing and
 * resuming. The scheduling methods enqueue unique WorkManager jobs that run under the same
 * network, storage and battery constraints.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.interfaces.ProgressListener
import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.models.EmailTemplate
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.Faqs
import com.dalsarel.triptraka.models.FeaturesContent
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.StartupResponse
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.services.BrSyncTripService
import com.dalsarel.triptraka.workers.TokenSyncWorker
import com.dalsarel.triptraka.workers.TripSyncWorker
import com.dalsarel.triptraka.workers.TripUpdateSyncWorker
import com.google.android.gms.maps.model.LatLng
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Each method builds new repository, Preferences and API helper objects from context when it needs
 * them; the only state kept in the instance is context and tag, and the throttling timestamps live
 * in Preferences.
 */
open class DataManager {
    /**
     * Defaults to the application context. Repositories and helpers are built from it, though some
     * calls pass MainApplication.appContext() directly.
     */
    var context: Context = MainApplication.appContext()
    var tag = "DataManager"
    /**
     * Returns the cached trips when there are any. Only when the repository is empty does it
     * fetch, store each trip and re-read the repository. The progress listener is notified only on
     * that fetch path. If the fetch yields null, the caller gets the empty list it started with.
     */
    open suspend fun trips(progressListener: ProgressListener? = null): List<Trip>? = suspendCancellableCoroutine {cont ->
        var trips = TripRepository(context).findAll()
        if(trips.isEmpty()) {
            ApiHelper(context).getTrips{
                it?.let { fetched ->
                    for(trip in fetched){
                        TripRepository(context).store(trip)
                    }
                    trips = TripRepository(context).findAll()
                }
                progressListener?.onProgressFinish()
                // Trips on this path come back in repository order; only the cached branch below
                // sorts them.
                cont.resume(trips)
            }
        }else {
            Log.d(context, "TRIPLOAD", "Trip exists")
            // The cached trips are ordered by TripDaysStartComparator before they are returned.
            Collections.sort(trips, TripDaysStartComparator)
            cont.resume(trips)
        }
    }

    /**
     * Checks the server for new trips at most once per window. fastTripSync picks the unit:
     * seconds when it is true, minutes otherwise, and both use a limit of 60. Example: in fast
     * mode with the last check 40 seconds ago, the difference is 40, which is below 60, so the
     * cached list is returned without a call. In normal mode with the last check 75 minutes ago,
     * the trips are fetched. With no stored timestamp, the check always runs.
     */
    open suspend fun refreshTrips():List<Trip>? = suspendCancellableCoroutine{ cont ->
        var trips = TripRepository(context).findAll()
        var checkTrips = true
        val lastCheckTripRefreshCalled = Preferences(context).lastCheckTripRefreshCalled
        val fastTripSync = Preferences(context).fastTripSync
        if (!lastCheckTripRefreshCalled.isNullOrEmpty()) {
            if(fastTripSync) {
                val diffrence = Utils.getDateDifferenceSeconds(lastCheckTripRefreshCalled)!!.toInt()
                Log.d(context, "TRIPREGISTERED", "Trips will refresh after ${55 - diffrence} sec")
                if (diffrence < 60)
                    checkTrips = false
            } else {
                val diffrence = Utils.getDateDifferenceMins(lastCheckTripRefreshCalled)!!.toInt()
                Log.d(context, "TRIPREGISTERED", "Trips will refresh after ${60 - diffrence} mins")
                if (diffrence < 60)
                    checkTrips = false
            }
        }
        if(checkTrips) {
            // Read before the fetch so a replaced cruise trip can pass the active status on to its
            // successor.
            val tripIdActive = Preferences(context).tripActiveId
            // call the api trips to check if many new trips are added.
            ApiHelper(context).getTrips{

                // Trips already stored by id are left untouched; this path adds new trips and
                // never updates or removes existing ones, apart from cruise replacement.
                if(it!=null) {
                    var addTrip = false
                    for(t in it) {
                        // find returns a Future, and get() blocks this callback until the lookup
                        // is done; a null result means the id is new.
                        if(TripRepository(context).find(t.id!!).get() ==null) {
                            addTrip = true
                            // A new trip whose cruiseId matches a stored trip replaces it.
                            // Example: stored trip A for cruise C, fetched trip B for C. A is
                            // deleted, the active id moves from A to B if A was active, then B is
                            // stored.
                            if(TripRepository(context).isCruiseExist(t.cruiseId) && t.cruiseId !=null) {
                                // replace the old trip of the same cruise
                                t.cruiseId?.let{
                                    var oldtrip = TripRepository(context).findTripCruise(it)
                                    TripRepository(context).delete(oldtrip.id!!)
                                    // move the active trip id to the new trip
                                    if(tripIdActive!=null && tripIdActive == oldtrip.id ) {
                                        Preferences(context).tripActiveId = t.id
                                    }

                                }
                            }
                            Log.d(context, "TRIPREGISTERED", "New trip is being added ${t.id}")
                            TripRepository(context).store(t)
                        }

                    }
                    // The list is re-read only when something was added; otherwise the list loaded
                    // before the call is returned.
                    if(addTrip)
                        trips = TripRepository(context).findAll()
                }
                // Stamped even when the fetch returned null, so a failed check also waits a full
                // window before it is tried again.
                Preferences(context).lastCheckTripRefreshCalled = Utils.getDateNow()
                cont.resume(trips)
            }
        }
        else
            cont.resume(trips)
    }
    /**
     * Registers the trip through addCruise. The continuation and trip id are passed to
     * completeAddTrip in a new global coroutine, and nothing in this body resumes it, so the
     * result is whatever completeAddTrip resumes with.
     */
    suspend fun addTrip(tripId:String):Trip?= suspendCancellableCoroutine { cont ->
        BrApiHelper(context).addCruise(id = tripId){
            GlobalScope.launch {
                this@DataManager.completeAddTrip(it, tripId, cont)}
        }
    }
    /**
     * Asks the server to delete the trip. Local data is removed only when the response carries a
     * non-null first element. The raw pair is always returned, so callers can read the
     * ErrorResponse on failure.
     */
    suspend fun deleteTrip(tripId:String):Pair<Any?, ErrorResponse?>?  = suspendCancellableCoroutine { cont ->
        BrApiHelper(MainApplication.appContext()).deleteTrip(tripId, true){

            if(it!=null &&it.first!=null) {
                // delete the trip with its features, pois, booking and guests
                TripRepository(context).delete(tripId)
                FeatureRepository(context).deleteFeatures(tripId)
                TripRepository(context).deleteTripPOI(tripId)
                // The booking has to be looked up by trip id before its own id can key the
                // deletion of the booking and its guests; a booking without an id is left in
                // place.
                val booking = BrTripRepository(context).findBooking(tripId)
                booking?.let{
                    if(it.id !=null) {
                        BrTripRepository(context).deleteBooking(it.id!!)
                        BrTripRepository(context).deleteGuests(it.id!!)
                    }
                }
            }
            // The isActive check skips the resume once the caller has been cancelled or the
            // continuation has already completed.
            if (cont.isActive) cont.resume((it))
        }
    }
    fun updateNotification(notificationItem: NotificationItem) {
        AccountRepository(context).updateNotification(notificationItem)
    }


    /**
     * Serves the stored feature content unless there is none or forceReload is set. A successful
     * fetch also saves the connection ping URL and the lastCheckHomeFeatures time. If a forced
     * reload fails, the previous cached content is returned.
     */
    suspend fun featureContent(forceReload: Boolean = false):FeaturesContent? = suspendCancellableCoroutine { cont ->
        var homeFeatureContent  = FeatureRepository(context).getFeatureContent()
        if(homeFeatureContent==null || forceReload) {
            Log.i(context, "HomeFeatures", "Getting the home features")
            BrApiHelper(MainApplication.appContext()).getFeatureContent {
                it?.let{
                    Preferences(context).connectionPingUrl = it.connectionPingUrl
                    Preferences(context).lastCheckHomeFeatures = Utils.getDateNow()
                    FeatureRepository(MainApplication.appContext()).storeFeatureContent(it)
                    homeFeatureContent = it
                }
                if (cont.isActive) cont.resume((homeFeatureContent))
            }
        }else {
            cont.resume(homeFeatureContent)
        }
    }
    /**
     * Refreshes the API version string at most once an hour. Example: last checked 45 minutes ago,
     * so 45 >= 60 is false and the stored version is returned if one exists. At 60 minutes or
     * more, or with no stored timestamp, the server is asked.
     */
    suspend fun aboutApiVersion():String? =suspendCancellableCoroutine{ cont ->
        var apiVersion =  Preferences(context).apiVersion
        val lastCheckedApiVersion = Preferences(context).apiVersionLastChecked
        val isApiCallRequired =
           if(!lastCheckedApiVersion.isNullOrEmpty()) {
                val difference = Utils.getDateDifferenceMins(lastCheckedApiVersion)
                difference!!.toInt() >= 60 //check every 1hr
            }else
                lastCheckedApiVersion == null

        if(apiVersion.isNullOrEmpty() || isApiCallRequired){
            BrApiHelper(MainApplication.appContext()).getAboutApiVersion{
                // The timestamp is set before the result is checked, so a failed request also
                // postpones the next attempt by an hour.
                Preferences(context).apiVersionLastChecked = Utils.getDateNow()
                if(it!=null){
                    Preferences(context).apiVersion = it
                    apiVersion = it
                }
                if (cont.isActive) cont.resume((apiVersion))
            }
        }else{
            cont.resume(apiVersion)
        }
    }



    /**
     * Fetches when the trip is not stored or when sync is true. The cached trip, possibly null, is
     * wrapped in an ObjectRef and passed with the continuation to saveTripResult, which produces
     * the value the caller receives.
     */
    suspend fun trip(tripId: String, sync: Boolean = false): Trip? = suspendCancellableCoroutine { cont ->
        val trip = TripRepository(context).find(tripId).get()
        if (trip == null || sync) {
            ApiHelper(context).getTrip(tripId) {
                GlobalScope.launch {
                    saveTripResult(it, this@DataManager, Ref.ObjectRef<Trip?>().apply { element = trip }, cont)
                }
            }
        }
        else {
            cont.resume(trip)
        }
    }

    /**
     * POIs come from the full trip response because there is no separate POI request here. The
     * caller gets null on an error or a null response, which is different from the empty list
     * returned when the trip simply has no POIs.
     */
    suspend fun pois(tripId: String): List<POI>? = suspendCancellableCoroutine { cont ->
        var pois: List<POI>? = TripRepository(context).findAllPOI(tripId)
        if (pois!!.isEmpty()) {
            ApiHelper(context).getTrip(tripId) {
                if(it==null || it.second!=null) {
                    if (it != null && it.second != null)
                        Log.e(context, tag, "Error fetching pois from the api ${it.second!!.message}")
                    else
                        Log.e(context, tag, "Error fetching pois from the api")
                    pois = null
                }else {
                    // Each POI is stored under this trip id and then re-read, so the caller sees
                    // the repository form rather than the API objects.
                    if (it.first!!.map!!.pois != null) {
                        for (poi in it.first!!.map!!.pois!!) {
                            BrTripRepository(context).storePoi(poi, tripId)
                        }
                        pois = TripRepository(context).findAllPOI(tripId)
                    }
                }
                if (cont.isActive) cont.resume((pois))
            }
        }
        else {
            cont.resume(pois)
        }
    }

    /**
     * When no photos are stored, syncs them first and then re-reads the repository; the hasData
     * flag from the sync is not used. Sorting is ascending, by dateTaken when the sortedByDate
     * preference is set and by dateAdded otherwise.
     */
    suspend fun tripupdates(tripId: String, sort: Boolean = true):ArrayList<TripUpdate> = suspendCancellableCoroutine{ cont ->
        val tripupdates = ArrayList<TripUpdate>()
        val tripupdatesLoad = TripRepository(context).findAllPhotos(tripId)
        if(tripupdatesLoad.isEmpty()) {
            syncTripUpdates(tripId){
                tripupdates.addAll(TripRepository(context).findAllPhotos(tripId))
                if (sort) {
                    try {
                        // The preference is read inside the comparator, so it is read on each
                        // comparison. An exception thrown while sorting is logged, and the list is
                        // returned in whatever order it then has.
                        tripupdates.sortWith(Comparator { t1: TripUpdate, t2: TripUpdate ->
                            if (Preferences(context).sortedByDate) //date taken
                                t1.dateTaken.compareTo(t2.dateTaken)
                            else    // date added
                                t1.dateAdded.compareTo(t2.dateAdded)
                        })
                    } catch (e: Throwable) {
                        Log.e(context, "TripupdateError", "Error encountered in sorting the tripupdates")
                    }
                }
                cont.resume((tripupdates))
            }
        }
        else {
            tripupdates.addAll(tripupdatesLoad)
            if(sort) {
                try {
                    tripupdates.sortWith(Comparator { t1: TripUpdate, t2: TripUpdate ->
                        if (Preferences(context).sortedByDate) //date taken
                            t1.dateTaken.compareTo(t2.dateTaken)
                        else    // date added
                            t1.dateAdded.compareTo(t2.dateAdded)
                    })
                } catch (e: Throwable) {
                    Log.e(context, "TripupdateError", "Error encountered in sorting the tripupdates")
                }
            }
            cont.resume((tripupdates))
        }

    }

     /**
      * Attaches upload progress to each unsent photo, looked up by autoId. Photos missing from the
      * map get 0.0. When no map is given, progress keeps the value it was loaded with.
      */
     fun photosUnsent(tripId:String, mapProgress: HashMap<Int, Double>? = null):List<TripUpdate>{
        val tripupdatesunsent = TripRepository(context).findTripUnsentPhotos(tripId)
        for (tripUpdate in tripupdatesunsent) {
            if (mapProgress != null) {
                if (mapProgress.containsKey(tripUpdate.autoId))
                    tripUpdate.progress = mapProgress[tripUpdate.autoId!!]!!
                else
                    tripUpdate.progress=0.0
            }
        }
        return tripupdatesunsent
    }

    /**
     * The continuation goes to DeletePhotoCallback with the photo, and nothing here resumes it, so
     * the result and any local cleanup come from that callback. isBackground is passed through
     * unchanged.
     */
    suspend fun deletePhoto(tripUpdate:TripUpdate, isBackground: Boolean = false):Any? =suspendCancellableCoroutine{
        ApiHelper(MainApplication.appContext()).deleteTripUpdate(
            tripUpdate.id!!,isBackground, callback = DeletePhotoCallback(tripUpdate, it)
        )
    }
    /**
     * Same pattern as deletePhoto: EditPhotoCallback receives the edited photo and the
     * continuation and supplies the result.
     */
    suspend fun editPhoto(tripUpdate:TripUpdate,  isBackground: Boolean = false):Any? =suspendCancellableCoroutine{
        ApiHelper(MainApplication.appContext()).editTripUpdate(tripUpdate, isBackground, callback = EditPhotoCallback(tripUpdate, it))
    }



    /* get photos not yet synced */
    fun allUnsyncPhotos():List<TripUpdate> {
        return TripRepository(context).findAllUnsyncPhotos()
    }
    /* get photos not yet synced, filtered by their upload count */
    fun allUnsyncPhotosFilteredByUploadCount():List<TripUpdate> {
        return TripRepository(context).findAllUnsyncPhotosFilteredByUploadCount()
    }

    /**
     * Unsent photos across every trip, unlike photosUnsent, which is limited to one trip and adds
     * progress.
     */
    fun unsentUpdates(): List<TripUpdate> {
        return TripRepository(context).findUnsentPhotosAllTrip()
    }

    /* get photos with syncstatus == PROCESSING*/
    fun processingUpdates(): List<TripUpdate> {
        return TripRepository(context).findProcessingPhotos()
     }

    /* get photos with syncstatus == PROCESSING_CHUNK*/
    fun processingChunkUpdates(): List<TripUpdate> {
        return TripRepository(context).findProcessingChunkPhotos()
    }

    /**
     * Returns the stored recipients if there are any; otherwise fetches them, stores each and
     * re-reads the repository. On failure the caller gets the empty cached list.
     */
    suspend fun emailRecipients():List<EmailRecipient> = suspendCancellableCoroutine { cont ->
        var emails:List<EmailRecipient> = AccountRepository(context).findAllEmails()

        if(emails!!.isEmpty()) {
            ApiHelper(context).emailRecipients{
                it?.let{
                    it.first?.let{
                        for(recipient in it) {
                            AccountRepository(context).storeEmailRecipient(recipient)
                        }
                        emails = AccountRepository(context).findAllEmails()
                    }

                }
                if (cont.isActive) cont.resume((emails))
            }
        }
        else{
            if (cont.isActive) cont.resume((emails))
        }

    }

    /**
     * The local copy is removed only when the server returns a non-null result, and that result is
     * passed back unchanged.
     */
    suspend fun deleteEmailRecipient(id:String)=suspendCancellableCoroutine<Any?> { cont ->
        BrApiHelper(context).deleteEmail(id){
            if(it!=null) {
                AccountRepository(context).deleteEmail(id)
            }
            if (cont.isActive) cont.resume((it))
        }
    }

    /**
     * An empty ObjectRef is shared with AddEmailRecipientCallback, which also receives this
     * DataManager and the continuation and resumes with the added recipient.
     */
    suspend fun addEmailRecipient(email:String):EmailRecipient?= suspendCancellableCoroutine {
        val emailRecipient = Ref.ObjectRef<EmailRecipient?>()
        BrApiHelper(context).socialAddEmail(email, AddEmailRecipientCallback(emailRecipient,this, it))

    }

    /**
     * Uses notifications() with its defaults, so the cached list is used when one exists. Only
     * items whose viewed equals false are kept.
     */
    suspend fun unreadNotification():List<NotificationItem> = suspendCancellableCoroutine {
        GlobalScope.launch {
            val notifications = this@DataManager.notifications()
            val unreadNotifications = notifications.filter { it.viewed == false }
            if (it.isActive) it.resume((unreadNotifications))
        }

    }
    /**
     * forceReload always goes to the server. Otherwise the stored notifications are used, and the
     * server is asked only when none are stored. isArchived matters only on the two sync paths,
     * and each path gets its own listener class holding the continuation.
     */
    suspend fun notifications(forceReload: Boolean = false, isArchived:Boolean =false):List<NotificationItem> = suspendCancellableCoroutine {
        var notifications:List<NotificationItem>? = null
        if(forceReload){
            syncNotifications(isArchived,NotificationsListenerOne(Ref.ObjectRef<List<NotificationItem>>(),it))
        }else {
            notifications = BrAccountRepository(context).getNotifications()
            if (notifications!!.isEmpty()) {
                syncNotifications(isArchived,NotificationsListenerTwo(Ref.ObjectRef<List<NotificationItem>>(),it))

            } else {
                it.resume(notifications)
            }
        }
    }

    /**
     * Requests every notification (all = "true") with the archive flag. The response goes to a
     * top-level syncNotifications overload on a global coroutine, which is given this DataManager
     * and the callback.
     */
    open fun syncNotifications(
        isArchived: Boolean,
        callback: (notifications: List<NotificationItem>) -> Unit
    ) {
        BrApiHelper(context).getNotifications(all = "true",isArchive = isArchived) {
            GlobalScope.launch {
                 syncNotifications(it, this@DataManager, callback)
            }
        }
    }


    /**
     * Merges a fresh startup message with the stored display bookkeeping. With nothing stored, the
     * response is saved with displayedCount 0 and no lastDisplayed. Example: stored message A
     * shown 2 times; a new response with message B resets the count to 0, while a response with A
     * again keeps 2 and the old lastDisplayed. If either message is null, the counters are kept.
     * On a failed request, the stored response or null is returned.
     */
    suspend fun startupMessage(forceLoad: Boolean = false):StartupResponse? = suspendCancellableCoroutine { cont ->

        val brAccountRepository = BrAccountRepository(context)
        var startupResponse =  BrAccountRepository(context).getStartupResponse()
        if (startupResponse == null || forceLoad) {
            BrApiHelper(context).startupMessage {
                if(it!=null) {
                    Log.d(context, "StartupMessage", it.toString())
                    when(startupResponse) {
                        null -> {
                            startupResponse = it
                            startupResponse!!.displayedCount = 0
                            startupResponse!!.lastDisplayed = null
                            BrAccountRepository(context).storeStartupResponse(it)
                        }
                        else -> {
                            if(startupResponse!!.message !=null && it.message!=null && startupResponse!!.message  != it.message ) {
                                startupResponse = it
                                startupResponse!!.displayedCount =0
                                startupResponse!!.lastDisplayed = null // Reset the displayed count
                                brAccountRepository.storeStartupResponse(startupResponse!!)
                            }
                            else {
                                val lastDisplayed = startupResponse!!.lastDisplayed
                                val displayCount = startupResponse!!.displayedCount
                                startupResponse = it
                                startupResponse!!.displayedCount = displayCount
                                startupResponse!!.lastDisplayed = lastDisplayed
                                brAccountRepository.storeStartupResponse(startupResponse!!)
                            }
                        }
                    }
                     }
                if (cont.isActive) cont.resume((startupResponse))
                  }
        } else {
            if (cont.isActive) cont.resume(startupResponse)
        }

    }

    /**
     * The photo is marked PROCESSING_CHUNK and saved before the upload starts, so
     * processingChunkUpdates sees it during the request. UploadChunkCallback receives the photo,
     * this manager, the chunk index and the caller's two-flag callback, and reports the outcome.
     */
    fun uploadChunk(tripUpdate:TripUpdate, chunkIndex:Int, callback: (Boolean, Boolean) -> Unit) {
        Log.i(context, tag, "Uploading chunkindex $chunkIndex with tripupdate id ${tripUpdate.id}")
        tripUpdate.syncStatus = TripUpdate.SyncStatus.PROCESSING_CHUNK.ordinal
        TripRepository(context).updatePhotoSync(tripUpdate)
        BrApiHelper(context).postChunk(chunkIndex = chunkIndex, tripUpdate = tripUpdate, callback = UploadChunkCallback(
            tripUpdate, this, chunkIndex, callback))
    }

    /**
     * Syncs when there is no last-check time, when forceLoad is set or when accountVerified is
     * false. accountVerified is taken from the stored status only while accountCreatedIndex is not
     * at DONE. Otherwise it syncs once at least 30 seconds have passed: for example, 12 seconds
     * since the last check returns the stored status, and 30 seconds fetches.
     */
    suspend fun accountStatus(forceLoad: Boolean = false):AccountStatus? =  suspendCancellableCoroutine { cont ->
        var forceSync = false
        val lastUpdate =Preferences(context).lastCheckAccountCalled
        var accountStatus = AccountRepository(context).getAccountStatus()
        var accountVerified =false
        accountStatus?.let{ // data available
            if(Preferences(context).accountCreatedIndex != AccountCreatedPage.STEP.DONE.ordinal) {
                accountVerified = it.isVerified
            }
        }
        if(lastUpdate.isNullOrEmpty() || forceLoad || !accountVerified) { // first check, forced load or account not verified
            forceSync = true
        }else{
            var diffrence = Utils.getDateDifferenceSeconds(lastUpdate)!!.toInt()
            if(diffrence >= 30)
                forceSync = true
        }
        if(forceSync) {
            BrApiHelper(MainApplication.appContext()).accountStatus {
                Log.d(context, "AccopuntStatus", it.toString())
                if(it?.first!=null) {
                    AccountRepository(context).storeAccountStatus(it.first!!)
                    Preferences(context).lastCheckAccountCalled = Utils.getDateNow()
                }
                // Re-read from the repository after the attempt, so a failed fetch still returns
                // the previously stored status.
                val accountStatus = AccountRepository(context).getAccountStatus()
                if (cont.isActive) cont.resume((accountStatus))
            }
        }else {
            accountStatus = AccountRepository(context).getAccountStatus()
            cont.resume(accountStatus)
        }
    }

    /**
     * After the server accepts the change, the stored account status is patched with the new
     * poiEnabled value so local reads agree without another fetch. The raw server result is
     * returned.
     */
    suspend fun updateSettings(isPoiEnabled :Boolean): Any? = suspendCancellableCoroutine { cont ->
        BrApiHelper(context).updateAccountSettings(isPoiEnabled) {
            it?.let {
                val accountStatus = AccountRepository(context).getAccountStatus()
                accountStatus!!.poiEnabled = isPoiEnabled
                AccountRepository(MainApplication.appContext()).storeAccountStatus(accountStatus)
            }
            if (cont.isActive) cont.resume((it))
        }

    }

    /**
     * Runs on an Anko background thread and returns its Future. SyncTripUpdatesCallback receives
     * the caller's callback and invokes it when the photo fetch is handled.
     */
    fun syncTripUpdates(tripId:String, callback:(hasData:Boolean)->Unit): Future<Unit> = doAsync {
        Log.i(context, tag, "Syncing Tripupdates")
        BrApiHelper(context).getTripPhotos(tripId, SyncTripUpdatesCallback(this@DataManager, tripId, callback))
    }
    fun syncDeletedTripUpdates(tripId:String): Future<Unit> = doAsync {
        // Stamped before the request, so the time records the attempt whether or not the request
        // succeeds.
        Preferences(context).lastTripupdateDeletedCalled = Utils.getDateNow()
        Log.d(context, "TripupdateDeleted", "Checking tripupdate deleted from API")
        BrApiHelper(context).getTripPhotosDeleted(tripId, SyncDeletedTripUpdatesCallback(this@DataManager,tripId))
    }

    /**
     * Updates or inserts every photo the server returns. Unknown ids are stored whole. For known
     * ids only message, visible and shortMessage are copied over, so other local fields such as
     * sync state stay as they are. Returns true when the server answered at all.
     */
    suspend fun loadInitialTripupdates(tripId: String)= suspendCancellableCoroutine<Boolean> { cont ->
        BrApiHelper(context).getTripPhotos(tripId) {
            if(it!=null) {

                for(update in it ) {
                    val tripUpdate = TripRepository(context).findPhoto(update.id!!, tripId)
                    if(tripUpdate ==null){
                        Log.d(context, tag,"Storing tripupdate id: ${update.id}")
                        TripRepository(context).storePhoto(update, tripId)
                    } else {
                        tripUpdate.message = update.message
                        tripUpdate.visible = update.visible
                        tripUpdate.shortMessage = update.shortMessage
                        TripRepository(context).updatePhoto(tripUpdate)
                    }
             }
            }
            if (cont.isActive) cont.resume((it!=null))
        }
    }
    /**
     * A null or empty stored list triggers a fetch. FaqsCallback is given the cached value in an
     * ObjectRef together with the continuation and resumes the caller.
     */
    suspend fun faqs() = suspendCancellableCoroutine<List<Faqs>?>{
        var faqs :List<Faqs>? = FeatureRepository(context).getFaqs()
        if(faqs==null || faqs.isEmpty()) {
            BrApiHelper(context).getFaqs(FaqsCallback(Ref.ObjectRef<List<Faqs>?>().apply { element = faqs },it))

        }
        else {
            it.resume(faqs)
        }
    }


    /**
     * The photo sync service is enqueued when CheckSyncTaskCallback finds work for it. The check
     * runs on a background thread.
     */
    fun checkSyncTask(ctx: Context = this.context) = doAsync(CheckSyncTaskCallback(ctx))

    /**
     * Enqueues the trip sync service only when at least one trip is stored. The intent uses ctx,
     * while the repository check uses context.
     */
    fun checkTripSyncTask(ctx: Context) = doAsync{
        // sync the trips if any are stored.
        if(TripRepository(context).findAll().isNotEmpty()) {
            val intent = Intent(ctx, BrSyncTripService::class.java)
            BrSyncTripService.enqueueWork(ctx, intent)
        }else {
            Log.i(context, tag, "No Trips Available for syncing")
        }
    }

    /**
     * Schedules one TripUpdateSyncWorker run after the delay stored in scheduleCheckTimerMillis,
     * gated on network, storage and battery. With the default KEEP policy, a request already
     * pending under "worker_tripupdate" stays and this one is dropped.
     */
    fun startScheduleService(ctx: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
        val scheduleCheckTimerMillis = Preferences(ctx).scheduleCheckTimerMillis
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresStorageNotLow(true)
            .setRequiresBatteryNotLow(true)
            .build()
        val workRequest = OneTimeWorkRequest.Builder(TripUpdateSyncWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(scheduleCheckTimerMillis, TimeUnit.MILLISECONDS)
            .build()
        WorkManager
            .getInstance(context)
            .enqueueUniqueWork("worker_tripupdate", policy, workRequest)

        // Used only for the log. Example: a timer of 300000 ms logs a time five minutes ahead,
        // though the worker can start later if the constraints are not met.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis() + scheduleCheckTimerMillis
        Log.i(context, tag, "Schedule upload ${calendar.time})")
    }
    /**
     * Registers TripSyncWorker as unique periodic work under "worker_trip". With KEEP, an existing
     * schedule is left as it is, so repeated calls do not restart it.
     */
    fun startScheduleTripService(ctx: Context, force: Boolean = false ) {
        Preferences(ctx).fastTripSync
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresStorageNotLow(true)
            .setRequiresBatteryNotLow(true)
            .build()
        // Repeat every minute.
        val workRequest = PeriodicWorkRequest.Builder(TripSyncWorker::class.java, 1, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        WorkManager
            .getInstance(ctx)
            .enqueueUniquePeriodicWork("worker_trip", ExistingPeriodicWorkPolicy.KEEP, workRequest)

        val calendar = Calendar.getInstance()
        // The logged time is now when force is set and one minute later otherwise.
        calendar.timeInMillis = System.currentTimeMillis() +
                if(force) 0 else 60000
        Log.i(context, tag, "Schedule trip check ${calendar.time})")
    }



    /**
     * Schedules one token check 600 seconds out under "worker_token". KEEP means calling this
     * again while a check is pending does not push it back.
     */
    fun startScheduleTokenService(ctx: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresStorageNotLow(true)
            .setRequiresBatteryNotLow(true)
            .build()
        val workRequest = OneTimeWorkRequest.Builder(TokenSyncWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(600, TimeUnit.SECONDS)
            .build()
        WorkManager
            .getInstance(ctx)
            .enqueueUniqueWork("worker_token", ExistingWorkPolicy.KEEP, workRequest)

        val calendar = Calendar.getInstance()
        // 600000 ms matches the 600-second initial delay, so the log shows the earliest run time.
        calendar.timeInMillis = System.currentTimeMillis() + 600000
        Log.i(context, tag, "Schedule token check ${calendar.time})")
    }


    /**
     * Trip locations are cached as JSON in BrPreferences. With a cached copy, the cached JSON is
     * returned at once, and needSync starts a background refresh whose result only shows on a
     * later call. Without a copy, the caller waits for the fetch and gets null if it fails.
     */
    suspend fun tripLocations(tripId: String, needSync: Boolean = true):JSONObject? = suspendCancellableCoroutine{ cont ->
        var tripLocationsjson = BrPreferences(context).getTripLocations(tripId)
        if(tripLocationsjson == null) {
            BrApiHelper(context).getTripLocations(tripId){result,apiError->
                if(result!=null) {
                    BrPreferences(context).storeTripLocations(tripId, result)
                    // Re-read after storing so the caller gets the stored form, the same as on the
                    // cached path.
                    tripLocationsjson = BrPreferences(context).getTripLocations(tripId)
                }
                if (cont.isActive) cont.resume((tripLocationsjson))
            }
        }
        else {
            if(needSync)
                syncTripLocations(tripId)
            if (cont.isActive) cont.resume((tripLocationsjson))
        }
    }
    /**
     * Always fetches and stores the locations when a result arrives, and resumes with only the
     * apiError value, not the data.
     */
    suspend fun initialTripLocations(tripId: String, isBackground: Boolean = false):ErrorResponse? = suspendCancellableCoroutine{ cont ->
        BrApiHelper(context).getTripLocations(tripId,isBackground){result,apiError->
            if(result!=null)
                BrPreferences(context).storeTripLocations(tripId, result)
            if (cont.isActive) cont.resume((apiError))
        }
    }
    /**
     * Fire-and-forget refresh on a background thread with the background flag set;
     * SyncTripLocationsCallback handles storing.
     */
    fun syncTripLocations(tripId: String):Future<Unit> = doAsync{
        Log.i(context, tag, "Sync trip locations $tripId")
        BrApiHelper(context).getTripLocations(tripId,true, SyncTripLocationsCallback(this@DataManager,tripId))
    }

    /**
     * Fetches unconditionally and, on success, stamps lastCheckAccountCalled, which also resets
     * the 30-second window used by accountStatus.
     */
    suspend fun syncAccountStatus():Pair<AccountStatus, ErrorResponse>? =  suspendCancellableCoroutine { cont ->
        val preferences = Preferences(context)
            BrApiHelper(MainApplication.appContext()).accountStatus {
                if(it?.first!=null) {
                    AccountRepository(context).storeAccountStatus(it.first!!)
                    preferences.lastCheckAccountCalled = Utils.getDateNow()
                }
                if (cont.isActive) cont.resume((it))
            }



    }
    /**
     * Same cache-then-refresh pattern as tripLocations, but for a single LatLng stored per trip.
     */
    suspend fun tripLocation(tripId: String, needSync: Boolean = true):LatLng? = suspendCancellableCoroutine{ cont ->
        var tripLocationjson = BrPreferences(context).getTripLocation(tripId)
        if(tripLocationjson == null) {
            BrApiHelper(context).getTripLocation(tripId){result->
                if(result!=null) {
                    BrPreferences(context).storeTripLocation(tripId, result)
                    tripLocationjson = BrPreferences(context).getTripLocation(tripId)
                }
                if (cont.isActive) cont.resume((tripLocationjson))
            }
        }
        else {
            if(needSync)
                syncTripLocation(tripId)
            if (cont.isActive) cont.resume((tripLocationjson))
        }
    }
    fun syncTripLocation(tripId: String):Future<Unit> = doAsync{
        Log.i(context, tag, "Sync trip location $tripId")
        BrApiHelper(context).getTripLocation(tripId,true, SyncTripLocationCallback(this@DataManager,tripId))
    }

    /**
     * Caches the id of the first cruise line returned. A null or empty list leaves the preference
     * unset, so the next call asks again.
     */
    suspend fun getCruiseLine() = suspendCancellableCoroutine<String?> { cont ->
        var cruiseLine = Preferences(context).cruiseLineId
         if(cruiseLine.isNullOrEmpty()) {
            BrApiHelper(context).getCruiseLines {
                if(!it.isNullOrEmpty()) {
                    cruiseLine = it[0].id
                    Preferences(context).cruiseLineId = cruiseLine
                }
                if (cont.isActive) cont.resume(cruiseLine)
            }
        }
        else {
            cont.resume(cruiseLine)
        }
    }
    /**
     * Warms the caches for a trip on a global coroutine. Locations, POIs and photos are loaded one
     * after another, and the results are discarded.
     */
    open fun loadTripData(tripId: String) {
        GlobalScope.launch {
            tripLocations(tripId)
            pois(tripId)
            tripupdates(tripId)
        }
    }
    /**
     * Returns the stored profile. When none is stored, it syncs on a global coroutine and resumes
     * with the pair's first element, which is null if the request failed.
     */
    suspend fun accountProfile() = suspendCancellableCoroutine<AccountProfile?> {
        val accountProfile = AccountRepository(context).getAccountProfile()
        when(accountProfile) {
            null -> {
                GlobalScope.launch {
                    val accountProfileResult = syncAccountProfile()
                    if (it.isActive) it.resume(accountProfileResult?.first)
                }
            }
            else -> {
                it.resume(accountProfile)
            }
        }
    }
    /**
     * Stores the profile only when one came back, and returns the raw pair so callers also see the
     * error.
     */
    suspend fun syncAccountProfile() = suspendCancellableCoroutine<Pair<AccountProfile, ErrorResponse>?> { cont ->
        BrApiHelper(context).accountProfile {
            if(it?.first!=null){
                AccountRepository(context).store(it.first!!)
            }
            if (cont.isActive) cont.resume((it))
        }
    }

    /**
     * Uses the stored template when present. A fetched template is stamped with lastCheck before
     * it is stored. On failure the caller gets null.
     */
    suspend fun emailTemplate(id:String):EmailTemplate? = suspendCancellableCoroutine{ cont ->
        var et:EmailTemplate? = BrTripRepository(context).findEmailTemplate(id)
        if(et==null) {
            BrApiHelper(context).getEmailTemplate(id, false) {
                it?.let {
                    it.lastCheck = Utils.getDateNow()
                    BrTripRepository(context).storeEmailTemplate(it)
                }
                et = it
                if (cont.isActive) cont.resume((et))
            }
        }
        else {
            cont.resume((et))
        }
    }

    /**
     * Open hook that does nothing for any version pair in this class.
     */
    open fun checkDBUpgrade(oldVersion: Int, newVersion: Int) {}

    /**
     * Always fetches and stores every recipient returned, without clearing those already stored,
     * then hands back the raw result pair.
     */
    suspend fun initialLoadEmailRecipients() = suspendCancellableCoroutine<Pair<List<EmailRecipient>, ErrorResponse>?> { cont ->

        ApiHelper(context).emailRecipients {
            if(it!=null) {
                it.first?.let {
                    for (recipient in it)
                        AccountRepository(context).storeEmailRecipient(recipient)
                }
            }
            if (cont.isActive) cont.resume((it))
        }
    }

    /**
     * The trip must have an id, because it is unwrapped here. The rest of the work and the resume
     * are handed to loadTripRequiredDataLambda with the continuation.
     */
    open suspend fun loadTripRequiredData(trip: Trip) =suspendCancellableCoroutine<Boolean> {
        val tripId = trip.id!!
        GlobalScope.launch {
            this@DataManager.loadTripRequiredDataLambda(trip, tripId, it)
        }

    }


    /**
     * Delegates the load to loadAllUserDataAndReport, which is given the continuation and supplies
     * the ErrorResponse the caller receives.
     */
    open suspend fun loadAllUserData() = suspendCancellableCoroutine<ErrorResponse?> {
        GlobalScope.launch {
            this@DataManager.loadAllUserDataAndReport(it)
        }
    }



    open suspend fun syncTrip(ctx:Context, trip: Trip, isBackground: Boolean = false): Boolean = suspendCancellableCoroutine<Boolean>{
        // the continuation is never resumed here
    }

}
