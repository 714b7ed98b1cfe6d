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
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * Every method opens its own Anko database.use block, so each call gets the database open for its
 * duration and releases it after. No call here groups several writes into one transaction.
 */
open class TripRepository(val context: Context) {

    fun store(trip: Trip){
        context.database.use {
            // The id must be non-null or this throws. The lookup runs on a background thread, and
            // get() blocks this thread until it returns. The insert-or-update choice depends only
            // on whether a row with this id already exists.
            val local = find(trip.id!!).get()
            // This is null when the trip has no device, so COLUMN_GPS_ID is stored as null.
            val gpsId = trip.gpsDevice?.id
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

                // The device row is written only when the trip itself is first inserted.
                val g = trip.gpsDevice
                // An existing device row with the same id is never overwritten, so later changes
                // to name, URLs or limits are not stored from here. A device with a null id
                // throws.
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
            else {
                // This path does not touch the GPS device table. updateTrip also leaves
                // COLUMN_ISLOADCOMPLETED as stored.
                updateTrip(trip)
            }
        }
    }


    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails. No
     * existence check is made first.
     */
    fun storePoi(poi: POI, tripId: String): Long {
        return context.database.use {
            insert(
                    POI.TABLE_NAME,
                    POI.COLUMN_ID to poi.id,
                    POI.COLUMN_NAME to poi.name,
                    POI.COLUMN_DESCRIPTION to poi.description,
                    POI.COLUMN_CATEGORY to poi.category,
                    POI.COLUMN_ICON to poi.icon,
                    POI.COLUMN_LATITUDE to poi.latitude,
                    POI.COLUMN_LONGITUDE to poi.longitude,
                    POI.COLUMN_TRIP_ID to tripId
            )}
    }


    /**
     * Runs on a background thread. The returned Future lets a caller wait for the insert to
     * finish. The tripId argument is stored rather than tripUpdate.tripId, and COLUMN_ID is not
     * supplied.
     */
    fun storePhoto(tripUpdate: TripUpdate, tripId: String): Future<Unit> {
        return doAsync {
            context.database.use {
                insert(
                        TripUpdate.TABLE_NAME,
                        TripUpdate.COLUMN_NAME to tripUpdate.name,
                        TripUpdate.COLUMN_PHOTO_URI to tripUpdate.photoUri,
                        TripUpdate.COLUMN_MESSAGE to tripUpdate.message,
                        TripUpdate.COLUMN_LATITUDE to tripUpdate.latitude,
                        TripUpdate.COLUMN_LONGITUDE to tripUpdate.longitude,
                        TripUpdate.COLUMN_ACCURACY to tripUpdate.accuracy,
                        TripUpdate.COLUMN_FILETYPE to tripUpdate.fileType,
                        TripUpdate.COLUMN_HASHED_CODE to tripUpdate.hashedDeviceTripCode,
                        TripUpdate.COLUMN_POI_ID to tripUpdate.poiId,
                        TripUpdate.COLUMN_POI_NAME to tripUpdate.poiName,
                        TripUpdate.COLUMN_CUSTOM_MESSAGE to tripUpdate.customMessage,
                        TripUpdate.COLUMN_CLIENT_DATE_TIME to tripUpdate.clientDateTime,
                        TripUpdate.COLUMN_PROCESSING to tripUpdate.isProcessing,
                        TripUpdate.COLUMN_IMAGE_HASH to tripUpdate.imageHash,
                        TripUpdate.COLUMN_IMAGE_TYPE_ID to tripUpdate.imageTypeId,
                        TripUpdate.COLUMN_TRIP_ID to tripId,
                        TripUpdate.COLUMN_FILE_NAME to tripUpdate.fileName,
                        TripUpdate.COLUMN_UPLOAD_COUNT to tripUpdate.uploadCount,
                        TripUpdate.COLUMN_IS_CHUNK to tripUpdate.isChunk,
                        TripUpdate.COLUMN_CHUNK_SUCCESS_COUNT to tripUpdate.chunkSuccessCount,
                        TripUpdate.COLUMN_CHUNK_FAILURE_COUNT to tripUpdate.chunkFailureCount,
                        TripUpdate.COLUMN_TOTAL_CHUNKS_COUNT to tripUpdate.totalChunksCount
                )}
        }
    }

    /**
     * All rows are inserted by one background task inside one use block, but not as a transaction.
     * A row that fails returns -1 and the loop carries on, so a partial batch can be stored.
     */
    fun storePhotos(tripUpdates: List<TripUpdate>, tripId: String): Future<Unit> {
        return doAsync {
            context.database.use {
                for(tripUpdate in tripUpdates){
                    insert(
                            TripUpdate.TABLE_NAME,
                            TripUpdate.COLUMN_NAME to tripUpdate.name,
                            TripUpdate.COLUMN_PHOTO_URI to tripUpdate.photoUri,
                            TripUpdate.COLUMN_MESSAGE to tripUpdate.message,
                            TripUpdate.COLUMN_LATITUDE to tripUpdate.latitude,
                            TripUpdate.COLUMN_LONGITUDE to tripUpdate.longitude,
                            TripUpdate.COLUMN_ACCURACY to tripUpdate.accuracy,
                            TripUpdate.COLUMN_FILETYPE to tripUpdate.fileType,
                            TripUpdate.COLUMN_HASHED_CODE to tripUpdate.hashedDeviceTripCode,
                            TripUpdate.COLUMN_POI_ID to tripUpdate.poiId,
                            TripUpdate.COLUMN_POI_NAME to tripUpdate.poiName,
                            TripUpdate.COLUMN_CUSTOM_MESSAGE to tripUpdate.customMessage,
                            TripUpdate.COLUMN_CLIENT_DATE_TIME to tripUpdate.clientDateTime,
                            TripUpdate.COLUMN_PROCESSING to tripUpdate.isProcessing,
                            TripUpdate.COLUMN_IMAGE_HASH to tripUpdate.imageHash,
                            TripUpdate.COLUMN_IMAGE_TYPE_ID to tripUpdate.imageTypeId,
                            TripUpdate.COLUMN_TRIP_ID to tripId,
                            TripUpdate.COLUMN_FILE_NAME to tripUpdate.fileName,
                            TripUpdate.COLUMN_UPLOAD_COUNT to tripUpdate.uploadCount,
                            TripUpdate.COLUMN_IS_CHUNK to tripUpdate.isChunk,
                            TripUpdate.COLUMN_CHUNK_SUCCESS_COUNT to tripUpdate.chunkSuccessCount,
                            TripUpdate.COLUMN_CHUNK_FAILURE_COUNT to tripUpdate.chunkFailureCount,
                            TripUpdate.COLUMN_TOTAL_CHUNKS_COUNT to tripUpdate.totalChunksCount
                    )
                }
            }
        }
    }

    /**
     * The result is the Long row id when a new row is inserted, or Unit when the existing one is
     * updated.
     */
    fun storeEmailTemplate(template: EmailTemplate): Any {
        return context.database.use {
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
     * The tripId argument is the key on both paths. Whatever tripStatus.id holds is ignored on
     * insert.
     */
    fun storeTripStatus(tripStatus: TripStatus, tripId: String): Any {
        return context.database.use {
            val local = findTripStatus(tripId)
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
                        TripStatus.COLUMN_SURVEY_ID to tripStatus.surveyId,
                        TripStatus.COLUMN_SURVEY_VERSION to tripStatus.surveyVersion,
                        TripStatus.COLUMN_ONLINE_CHECKIN_COMPLETED to tripStatus.onlineCheckinCompleted,
                        TripStatus.COLUMN_POLLING_FREQUENCY to tripStatus.pollingFrequency
                )
            }
            else {
                // This mutates the caller's object, so after the call its id matches the trip it
                // was stored under.
                tripStatus.id = tripId
                updateTripStatus(tripStatus, tripId)
            }
        }
    }

    fun findEmailTemplate(id: String): EmailTemplate? {
        return context.database.use {
            select(EmailTemplate.TABLE_NAME)
                    .whereArgs("${EmailTemplate.COLUMN_ID} = {id}",
                            "id" to id)
                    .exec(emailTemplateRow())
        }
    }

    fun findTripStatus(id: String): TripStatus? {
        return context.database.use {
            select(TripStatus.TABLE_NAME)
                    .whereArgs("${TripStatus.COLUMN_ID} = {id}",
                            "id" to id)
                    .exec(tripStatusRow())
        }
    }

    /**
     * A parse failure discards the whole result, not just the bad row, and an empty list is
     * returned.
     */
    fun findAllEmailTemplates(): List<EmailTemplate> {
        return context.database.use {
            try {
                select(EmailTemplate.TABLE_NAME)
                        .exec {
                            parseList(emailTemplateRows())
                        }
            }
            catch(exc: IllegalArgumentException){
                // exc.message can be null, in which case a null message is passed to the log.
                Log.e(context, "EmailTemplate", exc.message)
                listOf()
            }
        }
    }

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
     * Inserts a new row on every call. Use updateProgress to change an existing entry.
     */
    fun storeUploadProgress(fileUploadProgress: FileUploadProgress) : Long{
        return context.database.use {
            insert(
                    FileUploadProgress.TABLE_NAME,
                    FileUploadProgress.COLUMN_FILE_ID to fileUploadProgress.fileId,
                    FileUploadProgress.COLUMN_PROGRESS_PERCENT to fileUploadProgress.progressPercent,
                    FileUploadProgress.COLUMN_PROGRESS_BYTES to fileUploadProgress.progressBytes
            )}
    }

    /**
     * Looks up by COLUMN_FILE_ID, as deleteProgress does.
     */
    fun findUploadProgress(id: Int): FileUploadProgress? {
        return context.database.use {
            select(FileUploadProgress.TABLE_NAME)
                    .whereArgs("${FileUploadProgress.COLUMN_FILE_ID} = {id}",
                            "id" to id)
                    .exec(fileUploadProgressRow())
        }
    }

    /**
     * Runs on a background thread. The var is needed because the value is assigned inside the use
     * lambda and returned from the outer block. The this@ qualifier selects the repository's
     * context inside the database receiver.
     */
    fun find(id: String): Future<Trip?> {
        return doAsyncResult {
            var trip: Trip? = null
            context.database.use {
                trip = select(Trip.TABLE_NAME)
                        .whereArgs(
                                "${Trip.COLUMN_ID} = {id}",
                                "id" to id
                        )
                        .exec(tripRow(this@TripRepository.context))
            }
            trip
        }
    }

    fun findGPSDevice(id: String): GPSDevice?{
        return context.database.use {
            select(GPSDevice.TABLE_NAME)
                    .whereArgs("${GPSDevice.COLUMN_ID} = {id}",
                            "id" to id)
                    .exec(gpsDeviceRow())
        }
    }

    fun findPoi(id: String, tripId: String): POI?{
        return context.database.use {
            select(POI.TABLE_NAME)
                    .whereArgs("${POI.COLUMN_ID} = {id} AND ${POI.COLUMN_TRIP_ID} = {tripId}",
                            "id" to id,
                            "tripId" to tripId)
                    .exec(poiRow())
        }
    }

    /**
     * Hidden trips are left out. A row whose hidden column is NULL also fails the != test in SQL,
     * so it is left out too.
     */
    fun findAll(): List<Trip> {
        val list: ArrayList<Trip> = arrayListOf()
        context.database.use {
            try {
                select(Trip.TABLE_NAME)
                        .whereArgs("${Trip.COLUMN_ISHIDDEN} != {isHidden}",
                                "isHidden" to true)
                        .exec {
                            loadTrips(list)
                        }
            }
            catch(exc: IllegalArgumentException){
                // On a parse failure the error is logged, and whatever list holds at that point is
                // still sorted and returned.
                Log.e(context, "TripLocal", exc.message)
            }
        }

        // Sorted in descending order of daysStartDifference, for example 10, 5, -2.
        list.sortWith(Comparator { first, second -> second.daysStartDifference.compareTo(first.daysStartDifference) })
        return list
    }

    fun findAllPOI(tripId: String): List<POI> {
        return context.database.use {
            select(POI.TABLE_NAME)
                    .whereArgs("${POI.COLUMN_TRIP_ID} = {tripId}",
                            "tripId" to tripId)
                    .exec {
                        // Only a failure while parsing is caught here; errors from the query
                        // itself propagate. A failure yields an empty list.
                        try {
                            parseList(poiRows(tripId))
                        }
                        catch(exc: IllegalArgumentException){
                            Log.e(context, "TripLocal", exc.message)
                            listOf()
                        }
                    }
        }
    }

    fun findAllPhotos(tripId: String): List<TripUpdate> {
        return context.database.use {
            select(TripUpdate.TABLE_NAME)
                    .whereArgs("${TripUpdate.COLUMN_TRIP_ID} = {tripId}",
                            "tripId" to tripId)
                    .exec {
                        parseList(tripUpdateRows(context))
                    }
        }
    }

    /**
     * Returns every row whose processing value is 0, across all trips, with no limit on upload
     * attempts.
     */
    fun findAllUnsyncPhotos(): List<TripUpdate> {
        return context.database.use {
            select(TripUpdate.TABLE_NAME)
                    .whereArgs("${TripUpdate.COLUMN_PROCESSING} = {status}",
                            "status" to 0)
                    .exec {
                        parseList(tripUpdateRows(context))
                    }
        }
    }

    /**
     * Selects rows with processing 0 and an upload count below MAX_PHOTO_UPLOAD_ATTEMPTS. Chunked
     * rows must also be below MAX_CHUNKED_PHOTO_UPLOAD_ATTEMPTS. For example, with limits 5 and 3,
     * a plain row with count 4 is kept, but a chunked row with count 3 is dropped. The limits are
     * written into the SQL text, not bound as arguments.
     */
    fun findAllUnsyncPhotosFilteredByUploadCount(): List<TripUpdate> {
        return context.database.use {
            select(TripUpdate.TABLE_NAME)
                    .whereArgs("    ${TripUpdate.COLUMN_PROCESSING} = {processing}" +
                               " AND(${TripUpdate.COLUMN_UPLOAD_COUNT} < ${AppConfig.MAX_PHOTO_UPLOAD_ATTEMPTS}" +
                               " AND NOT (${TripUpdate.COLUMN_IS_CHUNK} = 1" +
                               " AND ${TripUpdate.COLUMN_UPLOAD_COUNT} >= ${AppConfig.MAX_CHUNKED_PHOTO_UPLOAD_ATTEMPTS}))",
                            "processing" to 0)
                    .exec {
                        parseList(tripUpdateRows(context))
                    }
        }
    }

    /**
     * Returns rows whose processing value is exactly 1.
     */
    fun findProcessingPhotos(): List<TripUpdate> {
        return context.database.use {
            select(TripUpdate.TABLE_NAME)
                    .whereArgs("${TripUpdate.COLUMN_PROCESSING} = {status}",
                        "status" to 1)
                    .exec {
                        parseList(tripUpdateRows(context))
                    }
        }
    }

    /**
     * Returns chunked rows whose processing value is 0.
     */
    fun findProcessingChunkPhotos(): List<TripUpdate> {
        return context.database.use {
            select(TripUpdate.TABLE_NAME)
                    .whereArgs("${TripUpdate.COLUMN_PROCESSING} = {status}" +
                               " AND ${TripUpdate.COLUMN_IS_CHUNK} = {is_chunk}",
                            "status" to 0,
                            "is_chunk" to 1)
                    .exec {
                        parseList(tripUpdateRows(context))
                    }
        }
    }

    /**
     * Returns every value other than 1, including 0 and 3. Rows where processing is NULL are
     * excluded by SQL comparison rules.
     */
    fun findUnsentPhotosAllTrip(): List<TripUpdate> {
        return context.database.use {
            select(TripUpdate.TABLE_NAME)
                    .whereArgs("${TripUpdate.COLUMN_PROCESSING} != {sent}",
                            "sent" to 1)
                    .exec {
                        parseList(tripUpdateRows(context))
                    }
        }
    }

    /**
     * Chunked rows are excluded, and only processing 0 counts as unsent here.
     */
    fun findTripUnsentPhotos(tripId: String): List<TripUpdate> {
        return context.database.use {
            select(TripUpdate.TABLE_NAME)
                    .whereArgs("${TripUpdate.COLUMN_PROCESSING} = {unsent}" +
                               " AND ${TripUpdate.COLUMN_TRIP_ID} = {tripId}" +
                               " AND ${TripUpdate.COLUMN_IS_CHUNK} = 0 ",
                            "unsent" to 0,
                            "tripId" to tripId)
                    .exec {
                        parseList(tripUpdateRows(context))
                    }
        }
    }

    /**
     * The id is matched against COLUMN_FILE_NAME, not the row id. The other overload looks up by
     * COLUMN_ID.
     */
    fun findPhoto(id: Int, tripId: String): TripUpdate?{
        return context.database.use {
            select(TripUpdate.TABLE_NAME)
                    .whereArgs("${TripUpdate.COLUMN_FILE_NAME} = {id}" +
                               " AND ${TripUpdate.COLUMN_TRIP_ID} = {tripId}",
                            "id" to id,
                            "tripId" to tripId)
                    .exec(tripUpdateRow(context))
        }
    }

    fun findPhoto(autoId: Int): TripUpdate?{
        return context.database.use {
            select(TripUpdate.TABLE_NAME)
                    .whereArgs("${TripUpdate.COLUMN_ID} = {autoId}",
                            "autoId" to autoId)
                    .exec(tripUpdateRow(context))
        }
    }

    /**
     * Removes only the trip row. POIs are removed by deleteTripPOI, and photos and status rows are
     * not touched.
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
     * Matches the argument against POI.COLUMN_ID. deleteTripPOI removes by trip.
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
        context.database.use {
            delete(
                    FileUploadProgress.TABLE_NAME,
                    "${FileUploadProgress.COLUMN_FILE_ID} = {id}",
                    "id" to id
            )
        }
    }

    /**
     * Removes only rows whose processing value is 3.
     */
    fun deleteSyncedPhotos(){
        context.database.use {
            delete(
                    TripUpdate.TABLE_NAME,
                    "${TripUpdate.COLUMN_PROCESSING} = {processed}",
                    "processed" to 3
            )
        }
    }

    /**
     * There is no where clause, so photo rows of every trip are removed.
     */
    fun deleteAllPhotos(){
        context.database.use {
            delete(
                    TripUpdate.TABLE_NAME
            )
        }
    }

    /**
     * Deletes by COLUMN_FILE_NAME, the same key as findPhoto(id, tripId), but without any trip
     * filter.
     */
    fun deletePhoto(id: Int){
        context.database.use {
            delete(
                    TripUpdate.TABLE_NAME,
                    "${TripUpdate.COLUMN_FILE_NAME} = {id}",
                    "id" to id
            )
        }
    }

    /**
     * Rows with processing 1 are kept. Rows with a NULL processing value are also kept, because
     * the != test fails on NULL.
     */
    fun deleteUnsyncPhoto(id: Int){
        context.database.use {
            delete(
                    TripUpdate.TABLE_NAME,
                    "${TripUpdate.COLUMN_FILE_NAME} = {id} AND ${TripUpdate.COLUMN_PROCESSING} != 1",
                    "id" to id
            )
        }
    }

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
     * Overwrites every column of the row matched by its COLUMN_ID, including the trip id taken
     * from the object itself.
     */
    fun updatePhoto(tripUpdate: TripUpdate){
        context.database.use {
            update(
                    TripUpdate.TABLE_NAME,
                    TripUpdate.COLUMN_NAME to tripUpdate.name,
                    TripUpdate.COLUMN_PHOTO_URI to tripUpdate.photoUri,
                    TripUpdate.COLUMN_MESSAGE to tripUpdate.message,
                    TripUpdate.COLUMN_LATITUDE to tripUpdate.latitude,
                    TripUpdate.COLUMN_LONGITUDE to tripUpdate.longitude,
                    TripUpdate.COLUMN_ACCURACY to tripUpdate.accuracy,
                    TripUpdate.COLUMN_FILETYPE to tripUpdate.fileType,
                    TripUpdate.COLUMN_HASHED_CODE to tripUpdate.hashedDeviceTripCode,
                    TripUpdate.COLUMN_POI_ID to tripUpdate.poiId,
                    TripUpdate.COLUMN_POI_NAME to tripUpdate.poiName,
                    TripUpdate.COLUMN_CUSTOM_MESSAGE to tripUpdate.customMessage,
                    TripUpdate.COLUMN_CLIENT_DATE_TIME to tripUpdate.clientDateTime,
                    TripUpdate.COLUMN_PROCESSING to tripUpdate.isProcessing,
                    TripUpdate.COLUMN_IMAGE_HASH to tripUpdate.imageHash,
                    TripUpdate.COLUMN_IMAGE_TYPE_ID to tripUpdate.imageTypeId,
                    TripUpdate.COLUMN_FILE_NAME to tripUpdate.fileName,
                    TripUpdate.COLUMN_TRIP_ID to tripUpdate.tripId,
                    TripUpdate.COLUMN_UPLOAD_COUNT to tripUpdate.uploadCount,
                    TripUpdate.COLUMN_IS_CHUNK to tripUpdate.isChunk,
                    TripUpdate.COLUMN_CHUNK_SUCCESS_COUNT to tripUpdate.chunkSuccessCount,
                    TripUpdate.COLUMN_CHUNK_FAILURE_COUNT to tripUpdate.chunkFailureCount,
                    TripUpdate.COLUMN_TOTAL_CHUNKS_COUNT to tripUpdate.totalChunksCount
            )
            .whereArgs("${TripUpdate.COLUMN_ID} = {id}",
                    "id" to tripUpdate.id)
            .exec()
        }
    }

    /**
     * Writes only the last-check column. All other trip columns are left as they are.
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
     * Matches on COLUMN_ID, while findUploadProgress and deleteProgress key on COLUMN_FILE_ID.
     */
    fun updateProgress(fileUploadProgress: FileUploadProgress){
        context.database.use {
            update(
                    FileUploadProgress.TABLE_NAME,
                    FileUploadProgress.COLUMN_PROGRESS_PERCENT to fileUploadProgress.progressPercent,
                    FileUploadProgress.COLUMN_PROGRESS_BYTES to fileUploadProgress.progressBytes
            )
            .whereArgs("${FileUploadProgress.COLUMN_ID} = {id}",
                    "id" to fileUploadProgress.id)
            .exec()
        }
    }

    /**
     * Overwrites all listed columns. COLUMN_ISLOADCOMPLETED and COLUMN_ISHIDDEN are not written,
     * so their stored values survive. A null trip id throws.
     */
    fun updateTrip(trip: Trip) {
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
         * Writes only the processing flag and the two chunk counters. Upload count and total
         * chunks stay as stored.
         */
        fun updatePhotoSync(tripUpdate: TripUpdate){
            context.database.use {
                update(
                        TripUpdate.TABLE_NAME,
                        TripUpdate.COLUMN_PROCESSING to tripUpdate.isProcessing,
                        TripUpdate.COLUMN_CHUNK_SUCCESS_COUNT to tripUpdate.chunkSuccessCount,
                        TripUpdate.COLUMN_CHUNK_FAILURE_COUNT to tripUpdate.chunkFailureCount
                )
                .whereArgs(
                        "${TripUpdate.COLUMN_ID} = {id}",
                        "id" to tripUpdate.id
                )
                .exec()
            }
        }

    /**
     * There is no where clause, so every photo row is set to processing 0, including rows at 1 and
     * 3. Those rows then match findAllUnsyncPhotos again.
     */
    fun resetAllPhotoSync(){
        context.database.use {
            update(
                    TripUpdate.TABLE_NAME,
                    TripUpdate.COLUMN_PROCESSING to 0
            )
            .exec()
        }
    }
}
