/*
 * Persists trips and the records tied to them in the app's local SQLite database: trips with their
 * GPS devices, points of interest, photo uploads and their sync state, email templates, trip
 * status and file upload progress. Each database access goes through a context.database.use block,
 * either as an inline lambda or by passing a named block object to use. store, storeEmailTemplate
 * and storeTripStatus look the row up first, inside their own use block, and then choose between
 * insert and update. Trip lookups and photo stores run on Anko background threads and return
 * Futures, while the other calls run on the calling thread. findAll, findAllPOI and
 * findAllEmailTemplates catch IllegalArgumentException, log it and fall back to what they have or
 * to an empty list.
 */
package com.dalsarel.triptraka.helpers.repository

import android.content.Context
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.database
import com.dalsarel.triptraka.models.EmailTemplate
import com.dalsarel.triptraka.models.FileUploadProgress
import com.dalsarel.triptraka.models.GPSDevice
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripStatus
import com.dalsarel.triptraka.models.TripUpdate
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * Open so that updateTrip can be overridden. store calls updateTrip for rows that already exist,
 * so an override also changes what store writes on that path.
 */
open class TripRepository(val context: Context) {

    /**
     * Inserts the trip when no row has its id and otherwise hands it to updateTrip, then adds its
     * GPS device row if that device id is not stored yet. A trip whose id is null throws
     * NullPointerException before anything is written.
     */
    fun store(trip: Trip){
        context.database.use {
            // find runs its query on a background thread, and get() blocks here until that lookup
            // returns, so the insert-or-update choice waits for its answer.
            val local = find(trip.id!!).get()
            // The trip row links to its device by id only; a trip without a device writes a NULL
            // device column.
            val gpsId = trip.gpsDevice?.id
            // New rows get all the listed columns. COLUMN_ISHIDDEN is not set here, although
            // findAll filters on it.
            if(local == null) {
                insert(
                        Trip.TABLE_NAME,
                        Trip.COLUMN_ID to trip.id,
                        Trip.COLUMN_NAME to trip.name,
                        Trip.COLUMN_DESCRIPTION to trip.description,
                        Trip.COLUMN_START_DATE to trip.startDate,
                        Trip.COLUMN_END_DATE to trip.endDate,
                        Trip.COLUMN_CAN_SEND_TRIP_UPDATES to trip.canSendtripUpdates,
                        Trip.COLUMN_SHARE_LINK to trip.shareLink,
                        Trip.COLUMN_SHARE_MAP_LINK to trip.shareMapLink,
                        Trip.COLUMN_SHARE_GRID_LINK to trip.shareGridLink,
                        Trip.COLUMN_SHARE_PING_LINK to trip.sharePingLink,
                        Trip.COLUMN_POI_GEO_JSON to trip.poiGeoUrl,
                        Trip.COLUMN_CODE to trip.code,
                        Trip.COLUMN_PUBLISHED to trip.published,
                        Trip.COLUMN_START_TIMEZONE to trip.startTimezone,
                        Trip.COLUMN_END_TIMEZONE to trip.endTimezone,
                        Trip.COLUMN_GPS_ID to gpsId,
                        Trip.COLUMN_LAST_MODIFIED to trip.lastModified,
                        Trip.COLUMN_LAST_CHECK to trip.lastTripCheck,
                        Trip.COLUMN_LAST_FEATURE_CHECK to trip.lastFeatureCheck,
                        Trip.COLUMN_POSTCARD_PORTRAIT_ID_HTML to trip.postcardHtmlPortraitId,
                        Trip.COLUMN_POSTCARD_LANDSCAPE_ID_HTML to trip.postcardHtmlLandscapeId,
                        Trip.COLUMN_ISLOADCOMPLETED to trip.isLoadCompleted,
                        Trip.COLUMN_IMAGE to trip.image,
                        Trip.COLUMN_THUMBNAIL to trip.thumbnail
                )
            }
            else {
                // updateTrip leaves COLUMN_ISLOADCOMPLETED as stored.
                updateTrip(trip)
            }
            // The device row is written whenever the trip names a device that is not stored yet.
            val g = trip.gpsDevice
            // The device id must be non-null or this throws. A device that is already stored is
            // left untouched, so a later store with a changed name, URL or resolution limit does
            // not write those changes.
            if(g != null && findGPSDevice(g.id!!) == null) {
                insert(
                        GPSDevice.TABLE_NAME,
                        GPSDevice.COLUMN_ID to g.id,
                        GPSDevice.COLUMN_NAME to g.name,
                        GPSDevice.COLUMN_OPERATOR_ID to g.operatorId,
                        GPSDevice.COLUMN_IMAGE to g.image,
                        GPSDevice.COLUMN_SERVER_URL to g.serverUrl,
                        GPSDevice.COLUMN_COMNFIRMATION_URL to g.confirmationUrl,
                        GPSDevice.COLUMN_ALLOW_HIRES to g.allowHiResImages,
                        GPSDevice.COLUMN_LOWRES_MAX to g.lowResMaxPixels
                )
            }
        }
    }

    /**
     * True when a stored trip that is not hidden has this cruise id. The trip table has no cruise
     * id column, so trips read back from it carry none.
     */
    fun isCruiseExist(cruiseId: String?): Boolean = findAll().any { it.cruiseId == cruiseId }

    /**
     * The stored trip that is not hidden with this cruise id. Throws when there is none, so check
     * isCruiseExist first.
     */
    fun findTripCruise(cruiseId: String): Trip = findAll().first { it.cruiseId == cruiseId }


    /**
     * Runs on the calling thread and returns whatever StorePoiInsert yields from the use block.
     */
    fun storePoi(poi: POI, tripId: String): Long? {
        return context.database.use(StorePoiInsert(poi, tripId))
    }


    /**
     * Returns as soon as the task is queued. The Future yields Unit, so callers can wait for
     * completion but get no row id back.
     */
    fun storePhoto(tripUpdate: TripUpdate, tripId: String): Future<Unit> {
        return doAsync {
            context.database.use(StorePhotoInsert(tripUpdate, this@TripRepository, tripId))
        }
    }

    /**
     * All rows are inserted by one background task inside one use block, as one transaction.
     * An update without an image rolls back the whole batch.
     */
    fun storePhotos(tripUpdates: List<TripUpdate>, tripId: String): Future<Unit> {
        return doAsync {
            context.database.use(StorePhotosInsert(tripUpdates, this@TripRepository, tripId))
        }
    }

    /**
     * The result is typed Any because the two branches differ: a new template yields the Long row
     * id from insert, and an existing one yields Unit from updateEmailtemplate.
     */
    fun storeEmailTemplate(template: EmailTemplate): Any {
        return context.database.use {
            // This lookup opens its own use block inside the outer one.
            val local = findEmailTemplate(template.id)
            if(local == null) {
                insert(
                        EmailTemplate.TABLE_NAME,
                        EmailTemplate.COLUMN_ID to template.id,
                        EmailTemplate.COLUMN_HTML to template.html,
                        EmailTemplate.COLUMN_LAST_MODIFIED to template.lastModified,
                        EmailTemplate.COLUMN_LAST_CHECK to template.lastCheck
                )
            }
            else {
                updateEmailtemplate(template)
            }
        }
    }

    /**
     * Keyed by the tripId argument, not by tripStatus.id. As in storeEmailTemplate, the result is
     * the Long row id after an insert and Unit after an update.
     */
    fun storeTripStatus(tripStatus: TripStatus, tripId: String): Any {
        return context.database.use {
            val local = findTripStatus(tripId)
            // The insert writes tripId into COLUMN_ID; tripStatus.id is not read on this path.
            if(local == null) {
                insert(
                        TripStatus.TABLE_NAME,
                        TripStatus.COLUMN_ID to tripId,
                        TripStatus.COLUMN_LAST_CHECKED to tripStatus.lastCheck,
                        TripStatus.COLUMN_LAST_MODIFIED to tripStatus.lastModifiedDate,
                        TripStatus.COLUMN_SHOW_ACTIVITY_SELECT to tripStatus.showActivitySelect,
                        TripStatus.COLUMN_HIDE_ITINERARY to tripStatus.hideItineraryMap,
                        TripStatus.COLUMN_HIDE_ITINERARY_MESSAGE to tripStatus.hideItineraryMapMessage,
                        TripStatus.COLUMN_ON_MESSAGE_CONTINUE to tripStatus.onMessageContinueToMap,
                        TripStatus.COLUMN_SHOW_QUESTIONNAIRE to tripStatus.showQuestionnaire,
                        TripStatus.COLUMN_NO_QUESTIONNAIRE_MESSAGE to tripStatus.noQuestionnaireMessage,
                        TripStatus.COLUMN_QUESTIONNAIRE_URL to tripStatus.questionnaireUrl,
                        TripStatus.COLUMN_CABIN_DETAILS_URL to tripStatus.cabinDetailsUrl,
                        TripStatus.COLUMN_QUESTIONNAIRE_ENABLED to tripStatus.questionnaireEnabled,
                        TripStatus.COLUMN_ACTIVITY_SELECT_URL to tripStatus.activitySelectUrl,
                        TripStatus.COLUMN_ACTIVITY_SELECT_ENABLED to tripStatus.activitySelectEnabled,
                        TripStatus.COLUMN_SURVEY_ID to tripStatus.surveyId,
                        TripStatus.COLUMN_SURVEY_VERSION to tripStatus.surveyVersion,
                        TripStatus.COLUMN_ONLINE_CHECKIN_COMPLETED to tripStatus.onlineCheckinCompleted,
                        TripStatus.COLUMN_POLLING_FREQUENCY to tripStatus.pollingFrequency
                )
            }
            else {
                // The caller's object gets the trip id only on this path; after an insert its id
                // is left unchanged.
                tripStatus.id = tripId
                updateTripStatus(tripStatus, tripId)
            }
        }
    }

    /**
     * whereArgs substitutes the quoted id for {id}, and FindEmailTemplateCursor turns the cursor
     * into the nullable result.
     */
    fun findEmailTemplate(id: String): EmailTemplate? {
        return context.database.use {
            select(EmailTemplate.TABLE_NAME)
                    .whereArgs("${EmailTemplate.COLUMN_ID} = {id}",
                            "id" to id)
                    .exec(FindEmailTemplateCursor)
        }
    }

    /**
     * The id is a trip id, because storeTripStatus writes each status row under its trip's id.
     */
    fun findTripStatus(id: String): TripStatus? {
        return context.database.use {
            select(TripStatus.TABLE_NAME)
                    .whereArgs("${TripStatus.COLUMN_ID} = {id}",
                            "id" to id)
                    .exec(FindTripStatusCursor)
        }
    }

    /**
     * Only IllegalArgumentException is caught. It is logged under the EmailTemplate tag and turned
     * into an empty list, so an empty result can mean no rows or a parse failure.
     */
    fun findAllEmailTemplates(): List<EmailTemplate> {
        return context.database.use {
            try {
                select(EmailTemplate.TABLE_NAME)
                        .exec {
                            EmailTemplateListBlock(this)
                        }
            }
            catch(exc: IllegalArgumentException){
                Log.e(context, "EmailTemplate", exc.message)
                listOf()
            }
        }
    }

    /**
     * COLUMN_ID is rewritten with the same value the where clause matches, so the key does not
     * change. An id with no row updates nothing and raises no error.
     */
    fun updateEmailtemplate(emailTemplate: EmailTemplate) {
        context.database.use {
            update(
                    EmailTemplate.TABLE_NAME,
                    EmailTemplate.COLUMN_ID to emailTemplate.id,
                    EmailTemplate.COLUMN_HTML to emailTemplate.html,
                    EmailTemplate.COLUMN_LAST_MODIFIED to emailTemplate.lastModified,
                    EmailTemplate.COLUMN_LAST_CHECK to emailTemplate.lastCheck
            ).whereArgs("${EmailTemplate.COLUMN_ID} = {id}",
                    "id" to emailTemplate.id)
            .exec()
        }
    }

    /**
     * The row is chosen by the tripId argument, and tripStatus.id is not read. Every status column
     * is overwritten, so null fields in tripStatus replace the stored values.
     */
    fun updateTripStatus(tripStatus: TripStatus, tripId: String) {
        context.database.use {
            update(
                    TripStatus.TABLE_NAME,
                    TripStatus.COLUMN_LAST_CHECKED to tripStatus.lastCheck,
                    TripStatus.COLUMN_LAST_MODIFIED to tripStatus.lastModifiedDate,
                    TripStatus.COLUMN_SHOW_ACTIVITY_SELECT to tripStatus.showActivitySelect,
                    TripStatus.COLUMN_HIDE_ITINERARY to tripStatus.hideItineraryMap,
                    TripStatus.COLUMN_HIDE_ITINERARY_MESSAGE to tripStatus.hideItineraryMapMessage,
                    TripStatus.COLUMN_ON_MESSAGE_CONTINUE to tripStatus.onMessageContinueToMap,
                    TripStatus.COLUMN_SHOW_QUESTIONNAIRE to tripStatus.showQuestionnaire,
                    TripStatus.COLUMN_NO_QUESTIONNAIRE_MESSAGE to tripStatus.noQuestionnaireMessage,
                    TripStatus.COLUMN_QUESTIONNAIRE_URL to tripStatus.questionnaireUrl,
                    TripStatus.COLUMN_CABIN_DETAILS_URL to tripStatus.cabinDetailsUrl,
                    TripStatus.COLUMN_QUESTIONNAIRE_ENABLED to tripStatus.questionnaireEnabled,
                    TripStatus.COLUMN_ACTIVITY_SELECT_URL to tripStatus.activitySelectUrl,
                    TripStatus.COLUMN_ACTIVITY_SELECT_ENABLED to tripStatus.activitySelectEnabled,
                    TripStatus.COLUMN_SURVEY_ID to tripStatus.surveyId,
                    TripStatus.COLUMN_SURVEY_VERSION to tripStatus.surveyVersion,
                    TripStatus.COLUMN_ONLINE_CHECKIN_COMPLETED to tripStatus.onlineCheckinCompleted,
                    TripStatus.COLUMN_POLLING_FREQUENCY to tripStatus.pollingFrequency
            ).whereArgs("${TripStatus.COLUMN_ID} = {id}",
                    "id" to tripId)
            .exec()
        }
    }

    /**
     * Runs on the calling thread; the Long? comes from StoreUploadProgressInsert.
     */
    fun storeUploadProgress(fileUploadProgress: FileUploadProgress) : Long?{
        return context.database.use(StoreUploadProgressInsert(fileUploadProgress))
    }

    /**
     * Looks up by COLUMN_ID, as deleteProgress does.
     */
    fun findUploadProgress(id: Int): FileUploadProgress? {
        return context.database.use(UploadProgressQuery(id))
    }

    /**
     * Runs on a background thread. The holder is needed because FindTripBlock hands the trip back
     * through it, with its GPS device attached.
     */
    fun find(id: String): Future<Trip?> {
        return doAsyncResult {
            val trip = Ref.ObjectRef<Trip?>()
            context.database.use(FindTripBlock(trip, id, this@TripRepository))
            // ObjectRef starts with a null element, so the Future yields null unless FindTripBlock
            // assigns a trip.
            trip.element
        }
    }

    /**
     * store calls this from inside its own use block; a non-null result stops store from inserting
     * the device a second time.
     */
    fun findGPSDevice(id: String): GPSDevice?{
        return context.database.use {
            select(GPSDevice.TABLE_NAME)
                    .whereArgs("${GPSDevice.COLUMN_ID} = {id}",
                            "id" to id)
                    .exec(FindGPSDeviceCursor)
        }
    }

    /**
     * Both the POI id and its trip id must match, so the same POI id can be looked up separately
     * under each trip.
     */
    fun findPoi(id: String, tripId: String): POI?{
        return context.database.use {
            select(POI.TABLE_NAME)
                    .whereArgs("${POI.COLUMN_ID} = {id} AND ${POI.COLUMN_TRIP_ID} = {tripId}",
                            "id" to id,
                            "tripId" to tripId)
                    .exec(FindPoiCursor)
        }
    }

    /**
     * Rows whose hidden column is NULL are also left out, because a != comparison with NULL is
     * never true in SQL.
     */
    fun findAll(): List<Trip> {
        // The list is declared outside the use block so that AddTripsBlock can fill it and the
        // sort can run after the block ends.
        val list: ArrayList<Trip> = arrayListOf()
        context.database.use {
            try {
                select(Trip.TABLE_NAME)
                        .whereArgs("${Trip.COLUMN_ISHIDDEN} != {isHidden}",
                                "isHidden" to true)
                        .exec {
                            // AddTripsBlock is built with this repository and the list, then
                            // invoked on the cursor so that it appends the rows to the list.
                            AddTripsBlock(this@TripRepository, list)(this)
                        }
            }
            catch(exc: IllegalArgumentException){
                // After a parse failure the error is logged, and the method still sorts and
                // returns whatever the list holds, which can be empty.
                Log.e(context, "TripLocal", exc.message)
            }
        }

        // Sorted by daysStartDifference, highest first: trips with values 5, -2 and 10 come back
        // in the order 10, 5, -2.
        list.sortWith(Comparator { first, second -> second.daysStartDifference.compareTo(first.daysStartDifference) })
        return list
    }

    /**
     * Here the try sits inside exec, so it covers reading the cursor. On IllegalArgumentException
     * the error is logged and an empty list is returned.
     */
    fun findAllPOI(tripId: String): List<POI> {
        return context.database.use {
            select(POI.TABLE_NAME)
                    .whereArgs("${POI.COLUMN_TRIP_ID} = {tripId}",
                            "tripId" to tripId)
                    .exec {
                        try {
                            PoiListBlock(this)
                        }
                        catch(exc: IllegalArgumentException){
                            Log.e(context, "TripLocal", exc.message)
                            listOf()
                        }
                    }
        }
    }

    /**
     * Unlike findAllPOI, nothing is caught here, so a parse failure reaches the caller. Rows of
     * every sync status are returned.
     */
    fun findAllPhotos(tripId: String): List<TripUpdate> {
        return context.database.use {
            select(TripUpdate.TABLE_NAME)
                    .whereArgs("${TripUpdate.COLUMN_TRIP_ID} = {tripId}",
                            "tripId" to tripId)
                    .exec {
                        TripUpdateListBlock(this)
                    }
        }
    }

    /**
     * Returns every row whose sync status is 1, across all trips, with no limit on upload
     * attempts.
     */
    fun findAllUnsyncPhotos(): List<TripUpdate> {
        return context.database.use(SelectUnsyncPhotosBlock)
    }

    /**
     * Selects rows not yet DONE whose upload try count is below 3.
     */
    fun findAllUnsyncPhotosFilteredByUploadCount(): List<TripUpdate> {
        return context.database.use(FindAllUnsyncPhotosFilteredByUploadCount)
    }

    /**
     * Returns rows whose sync status is exactly PROCESSING.
     */
    fun findProcessingPhotos(): List<TripUpdate> {
        return context.database.use(FindProcessingPhotos)
    }

    /**
     * Returns rows whose sync status is exactly PROCESSING_CHUNK.
     */
    fun findProcessingChunkPhotos(): List<TripUpdate> {
        return context.database.use(FindProcessingChunkPhotos)
    }

    /**
     * Returns upload rows of every trip whose sync status is anything but 0. Rows where it is NULL
     * are included too.
     */
    fun findUnsentPhotosAllTrip(): List<TripUpdate> {
        return context.database.use(AllTripUnsentPhotosQuery)
    }

    /**
     * Same rows as findUnsentPhotosAllTrip, but of this trip only.
     */
    fun findTripUnsentPhotos(tripId: String): List<TripUpdate> {
        return context.database.use(TripUnsentPhotosQuery(tripId))
    }

    /**
     * The id is matched against COLUMN_PHOTO_ID, not the row id. The other overload looks up by
     * COLUMN_ID.
     */
    fun findPhoto(id: Int, tripId: String): TripUpdate?{
        return context.database.use(FindPhotoByIdAndTrip(id, tripId))
    }

    fun findPhoto(autoId: Int): TripUpdate?{
        return context.database.use {
            select(TripUpdate.TABLE_NAME)
                    .whereArgs("${TripUpdate.COLUMN_ID} = {autoId}",
                            "autoId" to autoId)
                    .exec(FindPhotoByAutoIdCursor)
        }
    }

    /**
     * Removes only the trip row. The trip's POI, photo, status and GPS device rows are not touched
     * here; deleteTripPOI and the photo deletes handle those separately.
     */
    fun delete(tripId: String){
        Log.d(context, "TripStorage", "Deleting trip $tripId")

        context.database.use {
            delete(
                    Trip.TABLE_NAME,
                    "${Trip.COLUMN_ID} = {id}",
                    "id" to tripId
            )
        }
    }

    /**
     * The argument is compared with the POI's own COLUMN_ID, so this removes every POI row with
     * that id, whatever its trip; deleteTripPOI removes rows by trip.
     */
    fun deletePOI(tripId: String){
        context.database.use {
            delete(
                    POI.TABLE_NAME,
                    "${POI.COLUMN_ID} = {id}",
                    "id" to tripId
            )
        }
    }

    fun deleteProgress(id: Int){
        context.database.use(DeleteProgressBlock(id))
    }

    /**
     * Removes only rows whose sync status is 0.
     */
    fun deleteSyncedPhotos(){
        context.database.use(DeleteSyncedPhotosBlock)
    }

    /**
     * There is no where clause, so every upload row of every trip is removed whatever its sync
     * status, unlike deleteSyncedPhotos.
     */
    fun deleteAllPhotos(){
        context.database.use {
            delete(
                    TripUpdate.TABLE_NAME
            )
        }
    }

    /**
     * Deletes by COLUMN_PHOTO_ID, the same key as findPhoto(id, tripId), but without any trip
     * filter.
     */
    fun deletePhoto(id: Int){
        context.database.use(DeletePhotoBlock(id))
    }

    /**
     * Deletes by the row's own COLUMN_ID, whatever its sync status.
     */
    fun deleteUnsyncPhoto(id: Int){
        context.database.use(DeleteUnsyncPhotoBlock(id))
    }

    /**
     * Removes every POI of the trip, which delete(tripId) does not do.
     */
    fun deleteTripPOI(tripId: String){
        Log.d(context, "TripStorage", "Deleting trip poi for trip $tripId")

        context.database.use {
            delete(
                    POI.TABLE_NAME,
                    "${POI.COLUMN_TRIP_ID} = {id}",
                    "id" to tripId
            )
        }
    }

    /**
     * Rewrites the editable fields of the row matched by its COLUMN_PHOTO_ID. Image, timestamp and
     * trip id stay as stored.
     */
    fun updatePhoto(tripUpdate: TripUpdate){
        context.database.use(TripRepositoryUpdatePhoto(tripUpdate))
    }

    /**
     * Writes only the last check column, storing the string as given without parsing it. A trip id
     * with no row changes nothing.
     */
    fun updateLastCheckTrip(dateCheck: String, tripId: String) {
        context.database.use {
            update(
                    Trip.TABLE_NAME,
                    Trip.COLUMN_LAST_CHECK to dateCheck
            )
            .whereArgs("${Trip.COLUMN_ID} = {tripId}",
                    "tripId" to tripId)
            .exec()
        }
    }

    /**
     * Works like updateLastCheckTrip, but writes the feature check column that store also fills
     * from lastFeatureCheck.
     */
    fun updateLastCheckFeature(dateCheck: String, tripId: String) {
        context.database.use {
            update(
                    Trip.TABLE_NAME,
                    Trip.COLUMN_LAST_FEATURE_CHECK to dateCheck
            )
            .whereArgs("${Trip.COLUMN_ID} = {tripId}",
                    "tripId" to tripId)
            .exec()
        }
    }

    /**
     * Matches on COLUMN_ID, the same key as findUploadProgress and deleteProgress.
     */
    fun updateProgress(fileUploadProgress: FileUploadProgress){
        context.database.use(TripRepositoryUpdateProgress(fileUploadProgress))
    }

    /**
     * Writes every listed trip column except the id and COLUMN_ISHIDDEN. Null fields overwrite the
     * stored values, and a trip without a device clears the device column. A null trip id throws
     * before the update runs.
     */
    open fun updateTrip(trip: Trip) {
        context.database.use {
            update(
                    Trip.TABLE_NAME,
                    Trip.COLUMN_NAME to trip.name,
                    Trip.COLUMN_DESCRIPTION to trip.description,
                    Trip.COLUMN_START_DATE to trip.startDate,
                    Trip.COLUMN_END_DATE to trip.endDate,
                    Trip.COLUMN_CAN_SEND_TRIP_UPDATES to trip.canSendtripUpdates,
                    Trip.COLUMN_SHARE_LINK to trip.shareLink,
                    Trip.COLUMN_SHARE_MAP_LINK to trip.shareMapLink,
                    Trip.COLUMN_SHARE_GRID_LINK to trip.shareGridLink,
                    Trip.COLUMN_SHARE_PING_LINK to trip.sharePingLink,
                    Trip.COLUMN_POI_GEO_JSON to trip.poiGeoUrl,
                    Trip.COLUMN_CODE to trip.code,
                    Trip.COLUMN_PUBLISHED to trip.published,
                    Trip.COLUMN_START_TIMEZONE to trip.startTimezone,
                    Trip.COLUMN_END_TIMEZONE to trip.endTimezone,
                    Trip.COLUMN_GPS_ID to trip.gpsDevice?.id,
                    Trip.COLUMN_LAST_MODIFIED to trip.lastModified,
                    Trip.COLUMN_LAST_CHECK to trip.lastTripCheck,
                    Trip.COLUMN_LAST_FEATURE_CHECK to trip.lastFeatureCheck,
                    Trip.COLUMN_POSTCARD_PORTRAIT_ID_HTML to trip.postcardHtmlPortraitId,
                    Trip.COLUMN_POSTCARD_LANDSCAPE_ID_HTML to trip.postcardHtmlLandscapeId,
                    Trip.COLUMN_IMAGE to trip.image,
                    Trip.COLUMN_THUMBNAIL to trip.thumbnail
            )
            .whereArgs("${Trip.COLUMN_ID} = {id}",
                    "id" to trip.id!!)
            .exec()
        }
    }

        /**
         * Finds the row by its local auto id and writes the sync status, photo id, image paths
         * and chunk progress.
         */
        fun updatePhotoSync(tripUpdate: TripUpdate){
            context.database.use(TripRepositoryUpdatePhotoSync(tripUpdate))
        }

    /**
     * Every row that is not DONE is set back to NOT_STARTED, so it is uploaded again. Rows with a
     * NULL status stay as they are.
     */
    fun resetAllPhotoSync(){
        context.database.use(ResetPhotoSyncUpdate)
    }
}
