/*
 * Supplies trip data to the app's screens by combining local repositories with BrApiHelper and
 * ApiHelper requests. Most suspend functions wrap a callback-based request in
 * suspendCancellableCoroutine. They either resume with stored rows at once, or start a request
 * whose callback writes the response to a repository and then resumes. The sync functions
 * reconcile stored items against each response: they delete items the server no longer returns,
 * insert new ones with a viewed flag taken from the calling page, and update the rest. They also
 * drop a cached PDF when its hash changes. Several named callback classes receive the continuation
 * and shared values wrapped in Kotlin Ref holders. Background work runs through doAsync or
 * GlobalScope.launch, so it is not tied to the caller's lifecycle.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import com.dalsarel.triptraka.abstracts.BaseActivity
import com.dalsarel.triptraka.helpers.repository.BrQuestionnaireRepository
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.interfaces.ProgressListener
import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.ActivityRegistrationDataList
import com.dalsarel.triptraka.models.ActivityRegistrationsResponse
import com.dalsarel.triptraka.models.Booking
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.CruiseInfo
import com.dalsarel.triptraka.models.DailyCruiser
import com.dalsarel.triptraka.models.EmailTemplate
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.FeatureButtonData
import com.dalsarel.triptraka.models.FeatureButtonItem
import com.dalsarel.triptraka.models.GuestDoc
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.Offer
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.POIMapResult
import com.dalsarel.triptraka.models.ProfileUpdateResponse
import com.dalsarel.triptraka.models.SurveyItemRequest
import com.dalsarel.triptraka.models.SurveyResponse
import com.dalsarel.triptraka.models.SurveySubmitRequest
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.models.TripStatus
import com.dalsarel.triptraka.models.WaiverResponse
import com.dalsarel.triptraka.models.Weather
import java.io.File
import java.util.Collections
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jetbrains.anko.doAsync

/**
 * Holds no fields of its own. Every method builds fresh repository, preference and API helper
 * objects from the inherited context for each call.
 */
class BrDataManager: DataManager() {

    /**
     * When features are stored, they are returned at once. With force set, a background refresh
     * through doAsyncTripAppFeatures also starts, so the list returned can be older than what is
     * stored once that refresh finishes. When nothing is stored, the fetched JSON goes to
     * TripFeaturesSync inside a GlobalScope coroutine, together with this manager, the trip id, an
     * empty holder and the continuation. Resuming on that path is left to that class.
     */
    suspend fun tripFeatures(tripId: String, force: Boolean = false): List<FeatureButtonItem>? = suspendCancellableCoroutine { cont ->
        val existing = FeatureRepository(context).getAllFeaturebutton(tripId)
        // An empty store is the only trigger for a blocking fetch; a non-empty store never waits
        // on the network.
        if (existing.isEmpty()) {
            Log.d(context, "FeatureRepo", "Trip app features is empty. Fetching from the api.")
            BrApiHelper(context).getTripsFeature(tripId) { json->
                GlobalScope.launch {
                    TripFeaturesSync(json, this@BrDataManager, tripId, Ref.ObjectRef(), cont)()
                }
            }
        } else {
            if (force) {
                doAsyncTripAppFeatures(tripId, true)
            }
            Log.d(context, "FeatureRepo", "Successfully fetched trip app features from the local storage")
            cont.resume(existing)
        }
    }

    /**
     * Fetches only when nothing is stored for the trip. Each fetched item is stored one by one,
     * then the list is read back from the repository so the caller sees the stored form. A null
     * response resumes with the empty stored list.
     */
    suspend fun dailyCruisers(tripId: String): List<DailyCruiser> = suspendCancellableCoroutine { cont ->
        var dailyCruiseDocs = BrTripRepository(context).findAllDailyCruisers(tripId)
        if (dailyCruiseDocs.isEmpty()) {
            BrApiHelper(context).getDailyCruisers(tripId) {
                it?.let { result ->
                    result.forEach {
                        BrTripRepository(context).storeDailyCruise(it, tripId)
                    }
                    dailyCruiseDocs = BrTripRepository(context).findAllDailyCruisers(tripId)
                    // Freshly fetched items are ordered with DailyCruiserSortedByDayComparator,
                    // while the stored branch below uses DailyCruiserDayComparator.
                    dailyCruiseDocs = dailyCruiseDocs.sortedWith(DailyCruiserSortedByDayComparator())
                }
                // Skips resuming when the caller's coroutine was cancelled while the request was
                // in flight.
                if (cont.isActive) cont.resume(dailyCruiseDocs)
            }
        } else {
            dailyCruiseDocs = dailyCruiseDocs.sortedWith( DailyCruiserDayComparator())
            cont.resume(dailyCruiseDocs)
        }
    }

    /**
     * Same read-through pattern as dailyCruisers, but with no sorting: results come back in
     * repository order. A failed fetch resumes with the empty stored list.
     */
    suspend fun cruiseInfos(tripId: String): List<CruiseInfo> = suspendCancellableCoroutine { cont ->
        var cruiseInfos = BrTripRepository(context).findAllCruiseInfos(tripId)
        if (cruiseInfos.isEmpty()) {
            BrApiHelper(context).getCruiseInfos(tripId) {
                it?.let { result ->
                    result.forEach {
                        BrTripRepository(context).storeCruiseInfo(it, tripId)
                    }
                    cruiseInfos = BrTripRepository(context).findAllCruiseInfos(tripId)
                }
                if (cont.isActive) cont.resume(cruiseInfos)
            }
        } else {
            cont.resume(cruiseInfos)
        }
    }

    /**
     * Always queries the API. PoiMapsCallback stores the fetched maps under poiKey and deletes
     * stored maps missing from the response. A failed request returns the stored maps.
     */
    suspend fun poiMaps(poiKey: String)= suspendCancellableCoroutine<List<POIMapResult>?> { cont ->
        val existing = BrTripRepository(context).findAllPOIMaps(poiKey)
        // The stored maps are placed in the holder before the request, so the callback has them to
        // fall back on.
        BrApiHelper(context).getPOIMaps(poiKey, PoiMapsCallback(Ref.ObjectRef<List<POIMapResult>?>().apply { element = existing }, poiKey, this, cont))
    }

    /**
     * The stored status is reused while its lastCheck is at most 60 minutes old and forceLoad is
     * false. For example, a check made 45 minutes ago gives 45, which is not greater than 60, so
     * no request is made; a check 61 minutes ago triggers one. With no stored status, needUpdate
     * stays true.
     */
    suspend fun getTripStatus(tripId: String, forceLoad: Boolean = false): TripStatus? = suspendCancellableCoroutine { cont ->
        var needUpdate = true
        Log.d(context, tag, "Checking tripstatus from local for trip ${tripId}")
        val status = BrTripRepository(context).findTripStatus(tripId)
        var statusNew = status
        status?.let {
            Log.d(context, tag, "Found tripstatus from local for trip ${tripId}")
            val minsDiff= Utils.getDateDifferenceMins(status.lastCheck)
            // The double-bang on getDateDifferenceMins means a null difference throws here instead
            // of forcing a refresh.
            needUpdate =  minsDiff!! > 60
        } ?: run {
            Log.d(context, tag, "No tripstatus from local for trip ${tripId}")
        }
        Log.d(context, tag, "Tripstatus needs update ${needUpdate} for trip ${tripId}")
        // Both flags must be false to skip the request; forceLoad alone is enough to refresh a
        // recent status.
        if(needUpdate.not() && forceLoad.not()) {
            if (cont.isActive) cont.resume(statusNew)
            return@suspendCancellableCoroutine
        }
        BrApiHelper(context).getTripStatus(tripId)   {
            it?.let { result ->
                Log.d(context, tag, "Successfully fetched Tripstatus for trip ${tripId}")
                statusNew = it
            }
            // statusNew is the fetched status, or the stored one when the request returned null.
            // Its lastCheck is reset and it is stored again in either case, so a failed request
            // still postpones the next refresh by 60 minutes. With no stored status and a failed
            // request, the result is null.
            statusNew?.let {
                it.lastCheck = Utils.getDateNow()
                BrTripRepository(context).storeTripStatus(it, tripId)
            }
            if (cont.isActive) cont.resume(statusNew)
        }
    }

    /**
     * Always queries the API. WaiversSyncCallback stores the fetched waivers and deletes stored
     * ones missing from the response. A failed request returns the stored waivers.
     */
    suspend fun waivers(tripId: String) = suspendCancellableCoroutine<List<WaiverResponse>?> { cont ->
        val existing = BrTripRepository(context).findAllWaivers(tripId)
        // The stored waivers go into the holder first, so WaiversSyncCallback can return them if
        // the request fails.
        BrApiHelper(context).waivers(tripId, null, WaiversSyncCallback(Ref.ObjectRef<List<WaiverResponse>>().apply { element = existing }, tripId, this, cont))
    }

    /**
     * Returns the first (surveyId, tripId) pair, in trip order, whose feature is "Surveys" or
     * "Notifications" with isActive set and whose stored questionnaire is mandatory and not
     * completed. Surveys that were never stored locally are not found. Returns null when nothing
     * matches.
     */
    fun checkMandatorySurveys(): Pair<String, String>?  {
        var mandatorySurvey: Pair<String, String>? = null
        Log.d(context, "S_Survey", "Checking All Trips Mandatory Survey")
        for (trip in TripRepository(context).findAll()) {
            // Stops scanning further trips once a match was found; the inner break only leaves the
            // feature loop.
            if(mandatorySurvey != null) {
                break
            }
            val features = FeatureRepository(context).getAllFeaturebutton(trip.id!!).filter { (it.key!! == "Surveys" || it.key!! == "Notifications") && it.isActive }
            for (feature in features) {
                if (feature.surveyId != null) {
                    val exSurvey = BrQuestionnaireRepository(context).findQuestionnaire(trip.id, feature.surveyId!!)
                    // The mandatory flag is force-unwrapped, so a stored questionnaire must carry
                    // a non-null mandatory value.
                    if(exSurvey != null && exSurvey.mandatory!! && !exSurvey.isCompleted) {
                        mandatorySurvey = Pair(feature.surveyId!!, trip.id)
                        Log.d(context, "S_Survey", "Found Survey ${feature.surveyId} is mandatory")
                        break
                    }
                }
            }
        }
        if(mandatorySurvey == null) {
            Log.d(context, "S_Survey", "No Mandatory Survey Found")
        }
        return mandatorySurvey
    }

    /**
     * Runs on a background thread. Each unsent survey is submitted with only its answered items,
     * meaning a non-null, non-empty guestResponse. A survey is marked submitted only after a
     * successful answer (SurveySubmitCallback), so failed or refused ones stay unsent and go out
     * again on the next call. Requests are not awaited, so completions can arrive in any order.
     */
    fun checkSurveyUnsent() = doAsync {
        Log.i(context, "SubmitSurvey", "Checking survey unsent")
        val unsentSurveys = BrQuestionnaireRepository(context).findUnsentQuestionnaire()
        Log.i(context, "SubmitSurvey", "Unsent survey found ${unsentSurveys.size}")
        for (survey in unsentSurveys) {
            // Both survey and trip ids are force-unwrapped; a stored unsent survey missing either
            // one stops the loop with an exception.
            val request = SurveySubmitRequest(survey.surveyId!!, survey.tripId!!)
            val items = ArrayList<SurveyItemRequest>()
            for (itemResponse in survey.itemResponses!!) {
                if (itemResponse.guestResponse.isNullOrEmpty().not()) {
                    items.add(SurveyItemRequest(itemResponse.id!!, itemResponse.guestResponse!!))
                }
            }
            request.items = items
            // The request is built and sent for each survey without waiting, so every unsent
            // survey gets its own call in a single pass.
            BrApiHelper(context).submitSurvey(request, SurveySubmitCallback(this@BrDataManager,
                Ref.ObjectRef<SurveySubmitRequest?>().apply { element = request }, survey))
        }
    }

    /**
     * Follows one of three paths. With no stored copy, it fetches, normalises and stores the
     * survey, and resumes with it, or with null if the fetch failed. With a stored copy opened
     * from the survey page that has not been initially loaded and is neither submitted nor
     * completed, it fetches the latest template once. In every other case it returns the stored
     * copy.
     */
    suspend fun surveyQuestionnaires(id: String, tripId: String, fromSurveyPage: Boolean = false): SurveyResponse? = suspendCancellableCoroutine { cont ->
        Log.i(context, "S_Survey", "Loading Survey Data from local tripid ${tripId} and surveyid ${id}")
        var ex = BrQuestionnaireRepository(context).findQuestionnaire( tripId, id)
        if(ex == null) {
            Log.i(context, "S_Survey", "Survey Data not exists from local tripid ${tripId} and surveyid ${id}")
            Log.i(context, "S_Survey", "Loading Survey Data from API with  tripid ${tripId} and surveyId id ${id}")
            BrApiHelper(context).getSurvey(id, tripId) {
                it?.let { response ->
                    val surveyResponse = response.first
                    if(surveyResponse != null) {
                        Log.i(context, "S_Survey", "Loaded Survey Data from API with  tripid ${tripId} and surveyId id ${id}")
                        // The fetched survey is normalised before storing: the trip id is
                        // attached, the completed message fields are flattened onto the survey,
                        // and a submitted survey is treated as completed.
                        surveyResponse.tripId  = tripId
                        surveyResponse.completedMessageData?.let {
                            surveyResponse.completedMessage = it.message
                            surveyResponse.completedTitle = it.title
                        }
                        if(surveyResponse.isSubmitted) {
                            surveyResponse.isCompleted = true
                        }
                        if(fromSurveyPage) {
                            // Marking the survey as initially loaded when it comes from the survey
                            // page keeps the later template-refresh branch from fetching it again.
                            surveyResponse.isInitialLoaded = true
                        }
                        // The home's trip-feature and notification syncs can both fetch the same survey at once;
                        // a second header row would make findQuestionnaire return null from then on.
                        synchronized(BrQuestionnaireRepository::class.java) { BrQuestionnaireRepository(context).run { deleteSurvey(id, tripId); store(surveyResponse) } }
                        ex = surveyResponse
                    }else {
                        Log.e(context, "S_Survey", "Failed to load Survey Data from API with surveyId id ${id} ${response.second}")
                    }

                }
                if (cont.isActive) cont.resume(ex)

            }
            // Returns right after starting the request, so the local-copy path below does not also
            // resume the continuation.
            return@suspendCancellableCoroutine
        }
        Log.i(context, "S_Survey", "Survey checking the latest template tripid ${tripId} and surveyid ${id}")
        // The template is refreshed only once per stored survey: this branch sets isInitialLoaded
        // on success, so later calls from the survey page read the stored copy.
        if(!ex!!.isInitialLoaded && fromSurveyPage) {
            if (!ex!!.isSubmitted && !ex!!.isCompleted) {
                Log.i(context, "S_Survey", "Survey downloading the latest template tripid ${tripId} and surveyid ${id}")
                BrApiHelper(context).getSurvey(id, tripId) {
                    it?.let { response ->
                        val surveyResponse = response.first
                        if (surveyResponse != null) {
                            Log.i(context, "S_Survey", "Survey downloaded the latest template tripid ${tripId} and surveyid ${id}")
                            surveyResponse.tripId = tripId
                            surveyResponse.completedMessageData?.let {
                                surveyResponse.completedMessage = it.message
                                surveyResponse.completedTitle = it.title
                            }
                            if (surveyResponse.isSubmitted) {
                                surveyResponse.isCompleted = true
                            }
                            surveyResponse.isInitialLoaded = true
                            // Deleting before storing replaces the stored questionnaire rather
                            // than adding a second row for the same survey and trip.
                            BrQuestionnaireRepository(context).deleteSurvey(id, tripId)
                            BrQuestionnaireRepository(context).store(surveyResponse)
                            ex = surveyResponse
                        } else {
                            Log.e(context, "S_Survey", "Failed to load Survey Data from API with surveyId id ${id} ${response.second}")
                        }
                    }
                    // A null response resumes with null. A response without a survey resumes with
                    // the unchanged stored copy; a successful one resumes with the refreshed
                    // survey.
                    if (cont.isActive) cont.resume(if (it != null) ex else null)
                }
                return@suspendCancellableCoroutine
            }
        }
        Log.i(context, "S_Survey", "Loaded Survey Data from DB with surveyId id ${id}")
        cont.resume(ex)
    }

    /**
     * Always queries the API. It returns the whole stored list sorted by day, together with only
     * the items first seen in this sync. On a null response nothing is changed, and the stored
     * list comes back with an empty new-items list.
     */
    suspend fun syncDailyCruisers(tripId: String, fromDailyCruiserPage: Boolean = false) = suspendCancellableCoroutine<Pair<List<DailyCruiser>, ArrayList<DailyCruiser>>> { cont ->
        var newDocs = ArrayList<DailyCruiser>()
        BrApiHelper(context).getDailyCruisers(tripId)  {
            it?.let { result ->
                var ex = BrTripRepository(context).findAllDailyCruisers(tripId)
                // Matching is by id. With stored [a, b] and response [b, c], a is deleted, c is
                // stored as new, and b is updated.
                val deleteItems = ex.filter { ex ->
                    !result.map{it.id}.contains(ex.id)
                }
                deleteItems.forEach{item->
                    Log.d(context, "SyncDailyCruisers", "Deleting daily cruiser ${item.id}")
                    BrTripRepository(context).deleteDailyCruiser(item.id!!)
                }
                result.forEach { response ->
                    val cruiseExisting = ex.firstOrNull {exi -> exi.id == response.id
                    }
                    if(cruiseExisting == null) {
                        // New items are marked viewed only when the sync runs from the daily
                        // cruiser page; items found from anywhere else count as unviewed.
                        response.viewed = fromDailyCruiserPage
                        newDocs.add(response)
                        Log.d(context,"SyncDailyCruisers", "Adding new daily cruiser ${response.id}")
                        BrTripRepository(context).storeDailyCruise(response, tripId)
                    } else {
                        // A stored unviewed item takes its viewed flag from the calling page.
                        // Otherwise the response keeps the viewed value it arrived with, and
                        // updateDailyCruiser writes that value.
                        if(cruiseExisting.viewed != null && !cruiseExisting.viewed!!) {
                            response.viewed = fromDailyCruiserPage
                        }
                        Log.d(context, "SyncDailyCruisers", "Updating daily cruiser ${response.id}")
                        // A changed hash means the cached file <id>.pdf no longer matches the
                        // item, so it is deleted. Equal hashes keep the cached file.
                        if(!cruiseExisting.md5hash.equals(response.md5hash)) {
                            val cache = File(Utils.getDirectoryDailyCruise(context, tripId), "${response.id}.pdf")
                            if(cache.exists()) {
                                cache.delete()
                                Log.d(context,"SyncDailyCruisers", "Deleting daily cruiser file ${response.id}")
                            }
                        }

                        BrTripRepository(context).updateDailyCruiser(response)
                    }
                }
            }
            // Reads the repository again after all writes, so the result reflects deletions,
            // inserts and updates together.
            if (cont.isActive) {
                var cruiseInfos = BrTripRepository(context).findAllDailyCruisers(tripId)
                cruiseInfos = cruiseInfos.sortedWith(DailyCruiserSortedByDayComparator())
                cont.resume(Pair(cruiseInfos, newDocs))
            }
        }
    }

    /**
     * Same reconciliation as syncDailyCruisers for cruise information, but the result keeps
     * repository order. The last-checked time for the trip is recorded only when the request
     * returned a response.
     */
    suspend fun syncCruiseInfo(tripId: String, fromCruiseInfoPage: Boolean = false) = suspendCancellableCoroutine<Pair<List<CruiseInfo>, ArrayList<CruiseInfo>>> { cont ->
        var newDocs = ArrayList<CruiseInfo>()
        BrApiHelper(context).getCruiseInfos(tripId)  {
            it?.let { result ->
                Preferences(context).storeLastTripInfoChecked(tripId, Utils.getDateNow())
                // Deletions, new-item detection and the viewed and hash handling below follow the
                // same id-matching rules as the daily cruiser sync.
                var ex = BrTripRepository(context).findAllCruiseInfos(tripId)
                val deleteItems = ex.filter { ex ->
                    !result.map{it.id}.contains(ex.id)
                }
                deleteItems.forEach{item->
                    Log.d(context,"SyncCruiseInformation", "Deleting cruise information ${item.id}")
                    BrTripRepository(context).deleteCruiseInfo(item.id!!)
                }
                result.forEach { response ->
                    var cruiseExisting = ex.firstOrNull {exi -> exi.id == response.id
                    }
                    if(cruiseExisting == null) {
                        response.viewed = fromCruiseInfoPage
                        newDocs.add(response)
                        Log.d(context,"SyncCruiseInformation", "Adding new cruise info ${response.viewed}")
                        BrTripRepository(context).storeCruiseInfo(response, tripId)
                    } else {

                        if(cruiseExisting.viewed != null && !cruiseExisting.viewed!!) {
                            response.viewed = fromCruiseInfoPage
                        }
                        if(!cruiseExisting.md5hash.equals(response.md5hash)) {
                            val file = File(Utils.getDirectoryCruiseInfo(context, tripId), "${response.id}.pdf")
                            if(file.exists()) {
                                file.delete()
                                Log.d(context,"SyncCruiseInformation", "Deleting cruise info file ${response.id}")
                            }
                        }
                        BrTripRepository(context).updateCruiseInfo(response)
                    }
                }

            }
            if (cont.isActive) {
                val cruiseInfos = BrTripRepository(context).findAllCruiseInfos(tripId)
                cont.resume(Pair(cruiseInfos, newDocs))
            }
        }
    }

    /**
     * Always queries the API and returns the stored offers after reconciling. Unlike the other
     * syncs, it does not report which offers are new.
     */
    suspend fun offers(tripId: String, fromOfferPage: Boolean = false) = suspendCancellableCoroutine<List<Offer>> { cont ->
        BrApiHelper(context).getOffers(tripId)  {
            it?.let { result ->
                var ex = BrTripRepository(context).findAllOffers(tripId)
                val deleteItems = ex.filter { ex ->
                    !result.map{ "${it.offerId}-${tripId}"}.contains("${ex.offerId}-${tripId}")
                }
                deleteItems.forEach{item->
                    Log.d(context,"SyncOffer", "Deleting offer ${item.id}")
                    BrTripRepository(context).deleteOffer(item.id!!)
                }
                result.forEach { response ->
                    var cruiseExisting = ex.firstOrNull {exi -> exi.id == "${response.offerId}-${tripId}"
                    }
                    if(cruiseExisting == null) {
                        response.viewed = fromOfferPage
                        Log.d(context,"SyncOffer", "Adding new offer ${response.id}")
                        BrTripRepository(context).storeOffer(response, tripId)
                    } else {
                        Log.d(context,"SyncOffer", "Updating offer ${cruiseExisting.id}")
                        if(!cruiseExisting.md5.equals(response.md5)) {
                            // The cached file name uses the id as it came in the response, before
                            // that id is replaced by the stored one below.
                            val file = File(Utils.getDirectoryOffers(context, tripId), "${response.id}.pdf")
                            if(file.exists()) {
                                file.delete()
                                Log.d(context,"SyncOffer", "Deleting offer file ${response.id}")
                            }
                        }
                        // Copying the stored id makes updateOffer target the existing row. The
                        // stored viewed value is carried over, so a viewed offer stays viewed
                        // after a sync.
                        response.id= cruiseExisting.id
                        response.viewed = cruiseExisting.viewed
                        // Throws if the stored offer has a null viewed flag. An unviewed offer
                        // becomes viewed only when the sync runs from the offers page.
                        if(!cruiseExisting.viewed!!) {
                            response.viewed = fromOfferPage
                        }
                        BrTripRepository(context).updateOffer(response, tripId)
                    }
                }

            }
            if (cont.isActive) {
                val offers = BrTripRepository(context).findAllOffers(tripId)
                cont.resume(offers)
            }

        }

    }

    /**
     * A successful response replaces every stored guest document for the trip, with no per-item
     * matching. A null response leaves the store untouched. Either way, the stored documents are
     * returned sorted by GuestDocOrderComparator.
     */
    suspend fun syncGuestEDocs(tripId: String): List<GuestDoc> = suspendCancellableCoroutine { cont ->
        BrApiHelper(context).getGuestEDocs(tripId)  {
            it?.let { result ->
                BrTripRepository(context).deleteGuestDocs(tripId)
                result.forEach{ doc->
                    BrTripRepository(context).storeEdoc(doc,tripId)
                }

            }
            if (cont.isActive) {
                var guestDocs = BrTripRepository(context).findAllGuestEdocs(tripId)
                guestDocs = guestDocs.sortedWith(GuestDocOrderComparator())
                cont.resume(guestDocs)
            }
        }
    }

    /**
     * Fetches when nothing is stored or when called from the activity page. A successful response
     * deletes the trip's stored activities, stores each fetched one tagged with the trip id, and
     * swaps the returned list's contents for the result. A null response resumes with the stored
     * list, which may be empty.
     */
    suspend fun tripActivities(tripId: String, fromActivityPage: Boolean = false) = suspendCancellableCoroutine<List<TripActivity>> { cont ->
        var tripActivities = BrTripRepository(context).findAllActivities(tripId)
        if(tripActivities.isEmpty() || fromActivityPage) {
            BrApiHelper(context).getTripActivities(tripId) {
                it?.let { result ->
                    BrTripRepository(context).deleteDailyActivity(tripId)
                    // Clears and refills the same list object read from the repository, rather
                    // than building a new one.
                    tripActivities.clear()
                    for (activity in result) {
                        activity.tripId = tripId
                        BrTripRepository(context).storeTripActivity(activity)
                    }
                    tripActivities.addAll(result)
                }
                if (cont.isActive) cont.resume(tripActivities)
            }
        } else {
            cont.resume(tripActivities)
        }
    }

    /**
     * Fire-and-forget version of the activity refresh. It runs on a background thread, passes
     * isBackground on to the request, and leaves the stored activities unchanged when the response
     * is null.
     */
    internal fun syncTripActivities(tripId: String, isBackground: Boolean = false)=doAsync {
        Log.d(context, tag, "Syncing trip activities")
        BrApiHelper(context).getTripActivities(tripId, isBackground) {
            it?.let { result ->
                BrTripRepository(context).deleteDailyActivity(tripId)
                for (activity in result) {
                    activity.tripId = tripId
                    BrTripRepository(context).storeTripActivity(activity)
                }
            }
        }
    }

    /**
     * Replaces all stored features for the trip with the parsed response and returns the parsed
     * list. A null response returns an empty list and keeps the stored features.
     */
    suspend fun syncTripAppFeatures(tripId: String, isBackground: Boolean = false) = suspendCancellableCoroutine<ArrayList<FeatureButtonItem>> { cont ->
        var result = ArrayList<FeatureButtonItem>()
        Log.d(context, tag, "Syncing trip app features")
        BrApiHelper(context).getTripsFeature(tripId, isBackground) { json ->
            if (json != null) {
                FeatureRepository(context).deleteFeatures(tripId)
                val featureButtonData = FeatureButtonData(json, tripId)
                for (feature in featureButtonData.featureList) {
                    // Every stored feature starts with dont_show reset to false, whatever it was
                    // before the sync.
                    feature.dont_show = false
                    FeatureRepository(context).storefeatureButtonData(feature)
                }
                result = featureButtonData.featureList
            }
            if (cont.isActive) cont.resume(result)
        }
    }

    /**
     * Same replacement as syncTripAppFeatures, run on a background thread with no result for the
     * caller. tripFeatures uses it for its forced refresh.
     */
    fun doAsyncTripAppFeatures(tripId: String, isBackground: Boolean = false) = doAsync {
        Log.d(context, tag, "Syncing trip app features")
        BrApiHelper(context).getTripsFeature(tripId, isBackground) { json ->
            json?.let {
                FeatureRepository(context).deleteFeatures(tripId)
                FeatureButtonData(it, tripId).featureList.forEach { feature ->
                    feature.dont_show = false
                    FeatureRepository(context).storefeatureButtonData(feature)
                }
            }
        }
    }

    /**
     * Returns true only when a non-empty last-save time exists and fewer than retentionMinutes
     * whole minutes have passed. With retentionMinutes 60, a save 30 minutes ago gives true, and
     * one 60 minutes ago gives false. A null or empty time gives false.
     */
    fun hasRetention(tripId:String, retentionMinutes: Int): Boolean {
        Log.d(context, "ActivitySelection", "Checking if the selections has retention local data" )
        val lastSelectionSaved =  BrPreferences(context).getLastSelectionsSaved(tripId)
        Log.d(context, "ActivitySelection", "The last saved activity registrations ${lastSelectionSaved}" )
        var needUpdate = false
        // Saved selections are retained for retentionMinutes after the last save
        lastSelectionSaved?.takeIf { it.isEmpty().not() }
            ?.let {
                val minsDiff= Utils.getDateDifferenceMins(it)
                needUpdate =  retentionMinutes > minsDiff!!.toInt()
                Log.d(context, "ActivitySelection", "Activity registrations retain ${needUpdate} with retention in minutes ${retentionMinutes}" )
            }
        return needUpdate
    }

    /**
     * The second value of the resulting pair is false on the local path. On the API path,
     * ActivityRegistrationsCallback decides the result, using updateArray.
     */
    suspend fun activityRegistrations(tripId: String, retentionMinutes: Int, forceLoad:Boolean = false) = suspendCancellableCoroutine<Pair<ArrayList<ActivityRegistrationsResponse>, Boolean>> { cont ->
        Log.d(context, "ActivitySelection", "Getting the activity registrations ${tripId}" )
        var datas = ArrayList<ActivityRegistrationsResponse>()
        val preferences = BrPreferences(context)
        var lastSelectionSaved =  preferences.getLastSelectionsSaved(tripId)
        Log.d(context, "ActivitySelection", "The last saved activity registrations ${lastSelectionSaved}" )
        var needUpdate = false
        // Saved selections are retained for retentionMinutes after the last save
        lastSelectionSaved?.takeIf { it.isEmpty().not() }
            ?.let {
                val minsDiff= Utils.getDateDifferenceMins(it)
                needUpdate =  retentionMinutes > minsDiff!!.toInt()
                Log.d(context, "ActivitySelection", " Activity registrations retain ${needUpdate} with retention in minutes ${retentionMinutes}" )
            }

        var submitSelections = preferences.getActivitySelectionSubmitRequest(tripId)
        // A locally saved submit request is served instead of the API only while it is inside the
        // retention window and forceLoad is off.
        if(submitSelections != null && needUpdate && forceLoad.not()) {
            Log.d(context, "ActivitySelection", "Getting registrations stored locally on the app..." )
            preferences.storeActivitySelectionRegistrations(tripId, ActivityRegistrationDataList(datas))
            submitSelections.items.forEach {
                // Each saved selection item becomes a registration with an empty first field and a
                // null in the seventh position, copying id, poi, day, date, guest ids and pace.
                var activityRegistration = ActivityRegistrationsResponse("",  it.id, it.poiId, it.day, it.date, it.guestIds, null, it.pace)
                datas.add(activityRegistration)
            }
            Log.d(context, "ActivitySelection", "Found registrations stored locally on the app ${datas.size} items" )
            if (cont.isActive) cont.resume(Pair(datas,false))
        }else {
            // updateArray is true only when a saved request exists but its retention window has
            // passed and the load is not forced.
            val updateArray = !needUpdate  && submitSelections != null && (!forceLoad)
            // Any saved submit request is deleted before the fetch, both when it has expired and
            // when the load is forced.
            submitSelections?.let {preferences.deleteActivitySubmitRequest(tripId)}
            Log.d(context, "ActivitySelection", "Getting registrations from api..." )
            BrApiHelper(context).getTripActivityRegistrations(tripId) { ActivityRegistrationsCallback(Ref.ObjectRef<ArrayList<ActivityRegistrationsResponse>>().apply { element = datas }, this,  cont, Ref.BooleanRef().apply { element = updateArray })(it) }
        }
    }

    /**
     * With none stored for this poi and day, that poi and day are fetched; TripActivitiesFetchCallback
     * stores them and reads the local store again.
     */
    suspend fun tripActivities(tripId: String, poiId: String, day: Int) = suspendCancellableCoroutine<List<TripActivity>> { cont ->
        var existing = BrTripRepository(context).findAllActivities(tripId, poiId, day)
        if(existing.isEmpty()) {
            BrApiHelper(context).getTripActivities(tripId, poiId, day,
                TripActivitiesFetchCallback(tripId, this, Ref.ObjectRef<ArrayList<TripActivity>>().apply { element = existing }, poiId, day, cont))
        } else {
            cont.resume(existing)
        }
    }

    /**
     * Resends the saved activity selection only while it is inside the retention window, which
     * defaults to 60 minutes. After that, nothing is sent, and the saved request stays in
     * preferences.
     */
    fun checkUnsentActivitySelection(tripId: String, retentionMinutes: Int = 60) = doAsync {
        Log.d(context, "ActivitySelection", "Sync unsaved selections for trip ${tripId}" )
        val preferences = BrPreferences(context)
        var lastSelectionSaved =  preferences.getLastSelectionsSaved(tripId)
        Log.d(context, "ActivitySelection", "The last saved activity registrations ${lastSelectionSaved}" )
        var retain = false
        // Saved selections are retained for retentionMinutes after the last save
        lastSelectionSaved?.takeIf { it.isEmpty().not() }
            ?.let {
                val minsDiff= Utils.getDateDifferenceMins(it)
                retain =  retentionMinutes > minsDiff!!.toInt()
                Log.d(context, "ActivitySelection", " Activity registrations retain ${retain} with retention in minutes ${retentionMinutes}" )
            }

        if(retain.not()) return@doAsync
        preferences.getActivitySelectionSubmitRequest(tripId)?.let {
            Log.i(context, "ActivitySelection", "Found existing activity selection request. Sending this to server $it" )
            // ActivitySelectionSubmitCallback receives the same preferences instance and the trip
            // id, to act on the submit result.
            BrApiHelper(context).submitActivitySelection(it, ActivitySelectionSubmitCallback(this@BrDataManager, tripId, preferences))
        }
    }

    /**
     * A stored booking is returned with its guest attached, looked up by guest id and booking id.
     * Without one, syncBooking runs and the booking, or null, is returned; the error part of its
     * result is ignored.
     */
    suspend fun bookingInfo(tripId: String): Booking? = suspendCancellableCoroutine { cont ->
        val existing = BrTripRepository(context).findBooking(tripId)
        existing?.let {ex->
            ex.guest = BrTripRepository(context).findGuest(ex.guestId!!, ex.id!!)
            cont.resume(ex)
            return@suspendCancellableCoroutine
        }
        syncBooking(tripId) { booking, _ ->
            if (cont.isActive) cont.resume(booking)
        }
    }

    /**
     * Returns at once only when both a stored booking and at least one stored guest exist, with a
     * null error.
     */
    suspend fun bookingData(tripId: String): Pair<BookingData?, ErrorResponse?> = suspendCancellableCoroutine { cont ->
        val existing = BrTripRepository(context).findBooking(tripId)
           existing?.let {ex->
            ex.guest = BrTripRepository(context).findGuest(ex.guestId!!, ex.id!!)
               val guests  = BrTripRepository(context).findAllGuest(ex.id!!)
              Log.d(context, "Booooking", guests.toString())
            if(guests.isEmpty()) {
                // A booking stored without guests triggers a sync. The stored booking goes into
                // the holder for BookingDataCallbackOne.
                syncBooking(tripId, BookingDataCallbackOne(Ref.ObjectRef<Booking?>().apply { element = ex }, cont, this))
            }else {
                val bookingData = BookingData(booking = ex, guests = ArrayList(guests))
                cont.resume(Pair(bookingData, null))
            }
            return@suspendCancellableCoroutine
        }
        // With no stored booking, the holder starts as null and BookingDataCallbackTwo handles the
        // sync result.
        syncBooking( tripId, BookingDataCallbackTwo(Ref.ObjectRef<Booking?>().apply { element = existing },cont, this))
    }

    /**
     * After the base load, fills the daily cruiser and activity stores when they are empty. The
     * results are discarded, and the caller does not wait for them.
     */
    override fun loadTripData(tripId: String) {
        super.loadTripData(tripId)
        GlobalScope.launch {
            dailyCruisers(tripId)
            tripActivities(tripId)
        }
    }

    /**
     * WeatherContinuationCallback receives the continuation and is left to resume it with the
     * fetched weather.
     */
    suspend fun loadWeather(tripId: String, poi: String, day: Int): Weather? = suspendCancellableCoroutine { cont ->
        BrApiHelper(context).getWeather(poi, tripId, day, WeatherContinuationCallback(cont))
    }

    /**
     * An empty list and the continuation go to loadAllWeatherForPois, which runs in a GlobalScope
     * coroutine and fills the list.
     */
    suspend fun loadAllWeather(tripId: String, poiArrayList: ArrayList<POI>) = suspendCancellableCoroutine<ArrayList<Weather>?> { cont ->
        var weatherArrayList = ArrayList<Weather>()
        GlobalScope.launch {
            loadAllWeatherForPois(poiArrayList, tripId, weatherArrayList, cont)
        }
    }

    /**
     * Reports through the callback, never by return value. A response with a booking replaces the
     * stored booking and its guests and reports (booking, null). A response without a booking
     * reports (null, response error). A null response, or one with no data, reports (null,
     * ErrorResponse()).
     */
    fun syncBooking(tripId: String, callback: (Booking?, ErrorResponse?) -> Unit) {
        Log.i(context, "S_Booking", "Loading Booking Data from API with trip id ${tripId}")
        BrApiHelper(context).getTripBooking(tripId)  {
            if (it?.first != null) {
                val bookingData = it.first!!
                val booking = bookingData.booking
                val guests = bookingData.guests
                if(booking != null) {
                    Log.i(context, "S_Booking", "Loaded Booking Data with trip id ${tripId}} and booking id ${booking.id}. Guests ${guests}")
                    // Old rows are deleted by booking id before storing, so a repeat sync does not
                    // duplicate the booking or its guests.
                    BrTripRepository(context).deleteBooking(booking.id!!)
                    BrTripRepository(context).deleteGuests(booking.id)

                    BrTripRepository(context).storeTripBooking(booking)
                    // The guest list is force-unwrapped, so a response that has a booking must
                    // also carry a guest list.
                    for (guest in guests!!) {
                        guest.bookingNumber = booking.id
                        // Guest unique ids combine trip and guest id. For example, trip T1 with
                        // guest 42 gives T1_42.
                        guest.uniqueId = "${tripId}_${guest.id}"
                        BrTripRepository(context).storeGuest(guest)
                    }
                    callback(booking,null)
                }else {
                    Log.d(context, "S_Booking", "Booking Data not available for trip id ${tripId}")
                    callback(null,it.second)
                }

            } else {
                Log.e(context, "S_Booking", "Failed to load booking data from the api ${it}")
                callback(null,ErrorResponse())
            }

        }
    }

    /**
     * Builds an UpdateProfileCallback for the response and invokes it with the response and
     * profile, handing it the continuation.
     */
    suspend fun updateProfile(firstName: String, lastName: String, email: String)= suspendCancellableCoroutine<Pair<ProfileUpdateResponse?, AccountProfile?>?> { cont ->
      ApiHelper(context).accountProfileUpdate(firstName,lastName, email) { response, profile -> UpdateProfileCallback(cont, this)(response, profile) }
    }

    /**
     * SetCabinBookingCallback receives the trip id and the continuation and is left to resume it
     * with the booking.
     */
    suspend fun setCabin(tripId: String, cabinNumber: String) = suspendCancellableCoroutine<Booking?> { cont ->
        BrApiHelper(context).setCabin(tripId, cabinNumber, SetCabinBookingCallback(tripId, cont))
    }

    /**
     * Uses the ctx passed in, not the inherited context, for the status request.
     * TripStatusCallback gets a boolean holder that starts as true, plus this manager, so it can
     * carry out the rest of the sync.
     */
    override suspend fun syncTrip(ctx: Context, trip: Trip, isBackground: Boolean): Boolean= suspendCancellableCoroutine { cont ->
        val tripId = trip.id!!
        ApiHelper(ctx).getTripStatus(tripId,isBackground, TripStatusCallback(ctx, tripId, trip, isBackground, Ref.BooleanRef().apply { element = true }, cont, this))
    }

    /**
     * Fetches from the API only when no trip is stored; TripLoadCallback stores each fetched trip
     * and loads its required data, and resumes null when a load fails.
     */
    override suspend fun trips(progressListener: ProgressListener?): List<Trip>? = suspendCancellableCoroutine { cont ->
        val trips = Ref.ObjectRef<List<Trip>>().apply { element = BrTripRepository(context).findAll() }
        if (trips.element.isEmpty()) {
            ApiHelper(context).getTrips(TripLoadCallback(cont, this, progressListener, trips))
        } else {
            // Stored trips are sorted in place by TripDaysStartComparator before being returned.
            Collections.sort(trips.element, TripDaysStartComparator)
            cont.resume(trips.element)
        }
    }

    /**
     * Every call fetches the registered trips; RefreshTripsCallback stores and loads new ones,
     * hides the ones the server no longer returns and moves the active id off a hidden trip.
     */
    override suspend fun refreshTrips(): List<Trip>? = suspendCancellableCoroutine { cont ->
        val trips = Ref.ObjectRef<List<Trip>>().apply { element = BrTripRepository(context).findAll() }
        // The active trip id is read before the request, so RefreshTripsCallback can compare it
        // with the trips the server returns.
        val tripActive = Ref.ObjectRef<String?>().apply { element = Preferences(context).tripActiveId }
        ApiHelper(context).getTrips(RefreshTripsCallback(trips, tripActive, this, cont))
    }

    /**
     * Loads the trip's data in a fixed order and resumes false at the first step that returns null
     * or fails. The order is features (forced), status (forced), POIs, locations, activities, both
     * postcard templates and trip updates. Only when all of these pass is the trip marked
     * load-complete and stored, and the call resumes true.
     */
    override suspend fun loadTripRequiredData(trip: Trip): Boolean = suspendCancellableCoroutine { cont ->
        Log.d(context, tag, "Load required initial data ${trip.id}")
        var tripId = trip.id!!
        GlobalScope.launch {
            Log.i(context, tag, "Load TripFeatures of ${trip.id}"   )
            // With force set, stored features return at once while a background refresh runs, so
            // this step fails only when no features are stored and the fetch fails.
            if(tripFeatures(tripId, true) == null) {
                Log.i(context, tag, "Failed to load TripFeatures of ${trip.id}"   )
                cont.resume(false)
                return@launch
            }

            if(getTripStatus(tripId, true) == null) {
                Log.i(context, tag, "Failed to load trip status of ${trip.id}"   )
                cont.resume(false)
                return@launch
            }

            Log.i(context, tag, "Load POI of ${trip.id}"   )
            if(pois(tripId) == null) {
                Log.i(context, tag, "Failed to load pois of ${trip.id}"   )
                cont.resume(false)
                return@launch
            }

            // The trip-locations result is only logged; it never stops the chain.
            initialTripLocations(trip.id)?.let {
                Log.i(context, tag, "Failed to load trip locations of ${trip.id}"   )
            }


            Log.i(context,"Api", "Load Activities of ${trip.id}")
            if(tripActivities(tripId) == null) {
                Log.i(context, tag, "Failed to load activities of ${trip.id}"   )
                cont.resume(false)
                return@launch
            }
            Log.i(context,"Api", "Load Email Templates of ${trip.id}")
            // Each postcard template is loaded only when the trip has that id; a missing id is
            // skipped, not counted as a failure.
            trip.postcardHtmlLandscapeId?.let {
                if(emailTemplate(it) == null) {
                    Log.i(context, tag, "Failed to load email template of ${trip.id}"   )
                    cont.resume(false)
                    return@launch
                }
            }
            trip.postcardHtmlPortraitId?.let {
                if(emailTemplate(it) == null) {
                    Log.i(context, tag, "Failed to load email template of ${trip.id}"   )
                    cont.resume(false)
                    return@launch
                }
            }
            // The booking result is not checked, so a booking failure does not fail the load. It
            // runs on a new BrDataManager instance.
            BrDataManager().bookingData(trip.id)

            Log.i(context,"Api", "Load Tripupdates of ${trip.id}")
            if(loadInitialTripupdates(tripId).not()) {
                Log.i(context, tag, "Failed to load tripupdates of ${trip.id}"   )
                cont.resume(false)
                return@launch
            }

            Log.i(context,"Api", "Loaded all data check of ${trip}")
            trip.isLoadCompleted = true
            BrTripRepository(context).updateTrip(trip)
            // The re-read trip is used only in the following log line.
            val updatedTrip = BrTripRepository(context).find(trip.id).get()
            Log.i(context,"Api", "Loaded all data of ${trip.id} ${updatedTrip}")
            cont.resume(true)
            return@launch

        }
    }

    /**
     * Runs three account steps in order: profile sync, email recipients, account status. Each
     * later step runs only when no error has been recorded yet. Resumes with the first error, or
     * null when all succeed.
     */
    override suspend fun loadAllUserData(): ErrorResponse? = suspendCancellableCoroutine { cont ->
        GlobalScope.launch {

            var errorResponse: ErrorResponse? =  null
            syncAccountProfile()?.let {
                Preferences(context).previousEmailLogin?.let {email->
                    it.first?.let {
                        // When a previous login email is recorded and differs from the synced
                        // profile email, the stored email is cleared and all locally stored photos
                        // are deleted. Equal or empty emails change nothing.
                        if(email.isNullOrEmpty().not()) {
                            Log.d(context,"Account Profile", "Previous account detected ${email} current: ${it.email}")
                            if(email != it.email!!) {
                                Preferences(context).previousEmailLogin = ""
                                TripRepository(context).deleteAllPhotos()
                                Log.d(context, "Account Profile", "Deleting tripupdates previous local data ")

                            }
                        }
                    }

                }
                errorResponse = it.second
            }


            if (errorResponse == null){
                errorResponse = initialLoadEmailRecipients()?.second
            }

            if (errorResponse == null){
                errorResponse = syncAccountStatus()?.second
            }

            cont.resume(errorResponse)
        }
    }

    /**
     * Uses the ctx passed in for logging and the request. EmailTemplateCheckCallback receives the
     * template, this manager and isBackground to act on the status result.
     */
    fun syncEmailtemplate(ctx: Context, emailTemplate: EmailTemplate, isBackground: Boolean) {
        Log.i(ctx, BaseActivity.LOG_TAG,"Checking email template status ${emailTemplate.id}")
        BrApiHelper(ctx).getEmailTemplateStatus(emailTemplate.id, isBackground, EmailTemplateCheckCallback(ctx, emailTemplate, this, isBackground))
    }

    /**
     * Sends the notification update from a background thread; UpdateNotificationLogger only gets
     * this manager.
     */
    fun updateNotification() = doAsync {
        BrApiHelper(context).notificationUpdate(UpdateNotificationLogger(this@BrDataManager))
    }

    /**
     * Collects stored, not-completed questionnaires linked to the active trip's "Notifications"
     * features that are both active and enabled. A missing active trip, or a survey never stored
     * locally, adds nothing. The result is built synchronously and resumed once.
     */
    suspend fun guestSurveysActive() = suspendCancellableCoroutine<List<SurveyResponse>> { cont ->
        val responses = ArrayList<SurveyResponse>()
        BrPreferences(context).getTripActiveId()?.let { tripId->
            val surveysNotification = FeatureRepository(context).getAllFeaturebutton(tripId).filter { it.key ==  "Notifications" }
            Log.i(context, "SurveyNotificationCount", "Survey count ${surveysNotification.size}"   )
            if(surveysNotification.isNotEmpty()) {
                surveysNotification.forEach {
                    // The enabled flag is force-unwrapped once isActive is true, so an active
                    // feature with a null enabled value throws here.
                    if (it.isActive && it.enabled!!) {
                        it.surveyId?.let { surveyId ->
                           BrQuestionnaireRepository(context).findQuestionnaire(tripId, surveyId)?.takeIf { !it.isCompleted }?.let {
                                responses.add(it)
                           } ?: run {
                                Log.i(context, "SurveyNotificationCount", "Survey exists completed ${surveyId}"   )
                            }
                        }
                    }
                }
            }
        }
        cont.resume(responses)

    }

    /**
     * Requests notifications with all set to "true" and the given archive flag. The results are
     * handed to syncNotificationItems in a GlobalScope coroutine, which receives the caller's
     * callback, so the callback does not run on the response thread.
     */
    override fun syncNotifications(isArchived: Boolean, callback: (List<NotificationItem>) -> Unit) {
        val apiHelper = BrApiHelper(context)
        apiHelper.getNotifications(all = "true", isArchived) { results ->
            GlobalScope.launch {
                this@BrDataManager.syncNotificationItems(results, callback)
            }
        }
    }


}
