package com.dalsarel.triptraka.helpers.repository

import android.content.Context
import android.util.Log
import com.dalsarel.triptraka.helpers.database
import com.dalsarel.triptraka.models.Booking
import com.dalsarel.triptraka.models.CruiseInfo
import com.dalsarel.triptraka.models.DailyCruiser
import com.dalsarel.triptraka.models.Duration
import com.dalsarel.triptraka.models.EmailTemplate
import com.dalsarel.triptraka.models.Guest
import com.dalsarel.triptraka.models.GuestDoc
import com.dalsarel.triptraka.models.Offer
import com.dalsarel.triptraka.models.POIMapResult
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.models.WaiverResponse
import com.google.gson.Gson
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * Local storage for trip data through the Anko SQLite helper. Offer and waiver rows use the key
 * "<itemId>-<tripId>", so one item can be stored once for each trip. For example, item "12" on
 * trip "T9" becomes row "12-T9". Each method opens its own database.use block, and no multi-step
 * method here runs in a transaction.
 */
class BrTripRepository(context: Context) :
    TripRepository(context) {

    /**
     * Unlike the base update, also writes the hidden and load-completed flags, so a loaded or
     * retracted trip keeps that state.
     */
    override fun updateTrip(trip: Trip) {
        context.database.use(TripRepositoryUpdateTrip(trip))
    }


    /**
     * dailyCruiser.id goes into the daily id column. This is a plain insert with no existence
     * check. It returns the new row id, or -1 if SQLite rejects the row.
     */
    fun storeDailyCruise(dailyCruiser: DailyCruiser, tripId: String): Long =
        context.database.use(BrTripRepositoryStoreDailyCruise(dailyCruiser, tripId))

    /**
     * cruiseInfo.id goes into the cruise info id column, which findCruiseInfo looks rows up by.
     * This returns the new row id, or -1 on failure.
     */
    fun storeCruiseInfo(cruiseInfo: CruiseInfo, tripId: String): Long? =
        context.database.use(StoreCruiseInfoQuery(cruiseInfo, tripId))

    /**
     * guestDoc.id goes into the edoc id column. findEDoc matches on that and the trip id columns.
     * This returns the new row id, or -1 on failure.
     */
    fun storeEdoc(guestDoc: GuestDoc, tripId: String): Long =
        context.database.use(BrTripRepositoryStoreEdoc(guestDoc, tripId))

    /**
     * booking.id is stored as given, with no trip suffix. Rows are found by trip id and deleted by
     * booking id. This returns the new row id, or -1 on failure.
     */
    fun storeTripBooking(booking: Booking): Long =
        context.database.use(BrTripRepositoryStoreTripBooking(booking))

    // Offer rows are keyed by "<offerId>-<tripId>"; an existing row is updated instead of inserted.
    fun storeOffer(offer: Offer, tripId: String) {
        context.database.use {
            // offerId must be non-null or this throws before anything is written. The lookup
            // builds the same "<offerId>-<tripId>" key that the insert writes, so storing the same
            // offer twice goes to the update branch.
            val existingOffer = findOffer(offer.offerId!!, tripId)
            if (existingOffer != null) {
                // updateOffer targets the stored row by its id, so that id is carried onto the
                // offer first.
                offer.id = existingOffer.id
                updateOffer(offer, tripId)
                // Leaves the use block and skips the insert below.
                return@use
            }
            insert(
                Offer.TABLE_NAME,
                Pair(Offer.COLUMN_ID, offer.offerId + "-" + tripId),
                Pair(Offer.COLUMN_NAME, offer.name),
                Pair(Offer.COLUMN_TITLE, offer.title),
                Pair(Offer.COLUMN_DESCRIPTION, offer.description),
                Pair(Offer.COLUMN_URL, offer.url),
                Pair(Offer.COLUMN_IMAGE, offer.imageUrl),
                Pair(Offer.COLUMN_THUMBNAIL, offer.thumbnail),
                Pair(Offer.COLUMN_MD5, offer.md5),
                Pair(Offer.COLUMN_TRIPID, tripId),
                Pair(Offer.COLUMN_OFFERID, offer.offerId),
                Pair(Offer.COLUMN_NOTIFICATION_MESSAGE, offer.notificationMessage),
                Pair(Offer.COLUMN_SEND_NOTIFICATION_TO_APP, offer.sendNotificationToApp),
                Pair(Offer.COLUMN_TYPE, offer.type),
                Pair(Offer.COLUMN_VIEWED, offer.viewed),
                Pair(Offer.COLUMN_TRAVEL_AGENT, offer.isAvailableForTravelAgent),
                Pair(Offer.COLUMN_EMAIL_CONTENT, offer.emailContent)
            )
        }
    }

    fun storeWaiver(waiverResponse: WaiverResponse, tripId: String) {
        context.database.use {
            // waiverId must be non-null. An existing "<waiverId>-<tripId>" row gets its name,
            // title, terms and accepted rewritten; type and modified keep their stored values.
            val existingWaiver = findWaiver(waiverResponse.waiverId!!, tripId)
            if (existingWaiver != null) {
                updateWaiver(waiverResponse, tripId)
                return@use
            }
            insert(
                WaiverResponse.TABLE_NAME,
                Pair(WaiverResponse.COLUMN_ID, waiverResponse.waiverId!! + "-" + tripId),
                Pair(WaiverResponse.COLUMN_WAIVERID, waiverResponse.waiverId),
                Pair(WaiverResponse.COLUMN_TYPE, waiverResponse.type),
                Pair(WaiverResponse.COLUMN_NAME, waiverResponse.name),
                Pair(WaiverResponse.COLUMN_TITLE, waiverResponse.title),
                Pair(WaiverResponse.COLUMN_TERMS, waiverResponse.terms),
                Pair(WaiverResponse.COLUMN_MODIFIED, waiverResponse.modified),
                Pair(WaiverResponse.COLUMN_ACCEPTED, waiverResponse.accepted),
                Pair(WaiverResponse.COLUMN_TRIPID, tripId)
            )
        }
    }

    fun storePOIMap(poiMap: POIMapResult) {
        context.database.use {
            // POI maps are keyed by their raw id, not per trip. An existing map gets its path, md5
            // and thumbnail updated.
            val existingPOIMap = findPOIMap(poiMap.id!!)
            if (existingPOIMap != null) {
                updatePOIMap(poiMap)
                return@use
            }
            insert(
                POIMapResult.TABLE_NAME,
                Pair(POIMapResult.COLUMN_ID, poiMap.id),
                Pair(POIMapResult.COLUMN_POIKEY, poiMap.poiKey),
                Pair(POIMapResult.COLUMN_PATH, poiMap.path),
                Pair(POIMapResult.COLUMN_MD5, poiMap.md5),
                Pair(POIMapResult.COLUMN_THUMBNAIL, poiMap.thumbnail)
            )
        }
    }

    fun storeGuest(guest: Guest) = context.database.use {
        // Both id and bookingNumber must be non-null or `!!` throws. A guest already stored for
        // that pair is left unchanged rather than updated.
        val currentGuest = findGuest(guest.id!!,guest.bookingNumber!!)
        if(currentGuest==null)
            insert(
                "tbl_guest",
                "unique_id" to guest.uniqueId,
                "id" to guest.id,
                "name" to guest.name,
                "booking" to guest.bookingNumber
            )
    }

    // Stores the activity and its duration only if it is not stored yet; paces are kept as JSON.
    fun storeTripActivity(tripActivity: TripActivity) {
        context.database.use {
            // key and tripId must be non-null. If an activity with this key already exists for the
            // trip, nothing is written, and that includes its duration row.
            val activity = findTripActivity(tripActivity.key!!, tripActivity.tripId!!)
            if (activity != null) return@use
            // Overwrites pacesAvailable on the passed object only when paces has entries. With a
            // null or empty list, whatever pacesAvailable already holds is stored instead.
            if (tripActivity.paces != null && tripActivity.paces!!.isNotEmpty())
                tripActivity.pacesAvailable = Gson().toJson(tripActivity.paces).toString()
            insert(
                TripActivity.TABLE_NAME,
                Pair(TripActivity.COLUMN_ID, tripActivity.id),
                Pair(TripActivity.COLUMN_TRIP_ID, tripActivity.tripId),
                Pair(TripActivity.COLUMN_POI_ID, tripActivity.poiId),
                Pair(TripActivity.COLUMN_KEY, tripActivity.key),
                Pair(TripActivity.COLUMN_TYPE, tripActivity.type),
                Pair(TripActivity.COLUMN_ACT_TYPE, tripActivity.typeName),
                Pair(TripActivity.COLUMN_TIME_DAY, tripActivity.timeOfDay),
                Pair(TripActivity.COLUMN_NAME, tripActivity.name),
                Pair(TripActivity.COLUMN_DESCRIPTION, tripActivity.description),
                Pair(TripActivity.COLUMN_WHATSEE, tripActivity.whatSee),
                Pair(TripActivity.COLUMN_WHATVISIT, tripActivity.whatVisit),
                Pair(TripActivity.COLUMN_NOTES, tripActivity.notes),
                Pair(TripActivity.COLUMN_DIFFICULTY, tripActivity.difficulty),
                Pair(TripActivity.COLUMN_DIFFICULTY_NUM, tripActivity.difficultyNum),
                Pair(TripActivity.COLUMN_DISTANCE, tripActivity.distance),
                Pair(TripActivity.COLUMN_DISTANCE_KM, tripActivity.distanceKm),
                Pair(TripActivity.COLUMN_DISTANCE_MI, tripActivity.distanceMi),
                Pair(TripActivity.COLUMN_DAY, tripActivity.day),
                Pair(TripActivity.COLUMN_REGISTERED, tripActivity.registered),
                Pair(TripActivity.COLUMN_REGISTERED_DETAILS, tripActivity.registeredDetails),
                Pair(TripActivity.COLUMN_DATE, tripActivity.date),
                Pair(TripActivity.COLUMN_CAN_SELECT, tripActivity.canSelect),
                Pair(TripActivity.COLUMN_ORDER, tripActivity.order),
                Pair(TripActivity.COLUMN_NONSELECT_MESSAGE, tripActivity.nonSelectMessage),
                Pair(TripActivity.COLUMN_POI_Name, tripActivity.poiName),
                Pair(TripActivity.COLUMN_NODESELECT_MESSAGE, tripActivity.noDeselectMessage),
                Pair(TripActivity.COLUMN_PLEASE_NOTE, tripActivity.pleaseNote),
                Pair(TripActivity.COLUMN_CUTOFF, tripActivity.cutOff),
                Pair(TripActivity.COLUMN_CUTOFFMESSAGE, tripActivity.cutOffMessage),
                Pair(TripActivity.COLUMN_PRECRUISE, tripActivity.preCruise),
                Pair(TripActivity.COLUMN_POSTCRUISE, tripActivity.postCruise),
                Pair(TripActivity.COLUMN_CUTOFFREMINDER, tripActivity.cutoffReminder),
                Pair(TripActivity.COLUMN_WAIVERTYPE, tripActivity.waiverTypeKey),
                Pair(TripActivity.COLUMN_ACCEPTMESSAGE, tripActivity.acceptMessage),
                Pair(TripActivity.COLUMN_PACES, tripActivity.pacesAvailable),
                Pair(TripActivity.COLUMN_SELLPRICE, tripActivity.sellPrice),
                Pair(TripActivity.COLUMN_GUEST_LIMIT_MESSAGE, tripActivity.guestLimitMessage),
                Pair(TripActivity.COLUMN_GUEST_LIMIT, tripActivity.guestTypeLimit)
            )
            // An activity without a duration is stored without a duration row.
            val duration = tripActivity.duration ?: return@use
            insert(
                Duration.TABLE_NAME,
                Pair(Duration.COLUMN_KEY, tripActivity.key),
                Pair(Duration.COLUMN_TRIP_ID, tripActivity.tripId),
                Pair(Duration.COLUMN_TOTAL, duration.total),
                Pair(Duration.COLUMN_BUS, duration.bus),
                Pair(Duration.COLUMN_WALK, duration.walk),
                Pair(Duration.COLUMN_BIKE, duration.bike),
                Pair(Duration.COLUMN_TRAIN, duration.train),
                Pair(Duration.COLUMN_BOAT, duration.boat),
                Pair(Duration.COLUMN_CABLE_CAR, duration.cableCar),
                Pair(Duration.COLUMN_PERFORMANCE, duration.performance),
                Pair(Duration.COLUMN_TASTING, duration.tasting),
                Pair(Duration.COLUMN_OTHER, duration.other),
                Pair(Duration.COLUMN_FREETIME, duration.freeTime)
            )
        }
    }

    /**
     * Removes every guest of the booking. Returns the number of rows deleted.
     */
    fun deleteGuests(bookingNumber:String):Int = context.database.use(DeleteGuestsAction(bookingNumber))

    /**
     * Matches the booking id column, not the trip id. Returns the number of rows deleted.
     */
    fun deleteBooking(bookingNumber:String):Int = context.database.use(DeleteBookingAction(bookingNumber))

    fun deleteDailyCruisers(tripId: String) {
        context.database.use {
            delete(DailyCruiser.TABLE_NAME, "${DailyCruiser.COLUMN_TRIP_ID} = {tripId}", "tripId" to tripId)
        }
    }

    /**
     * id is the daily id that storeDailyCruise wrote, not the row's own id.
     */
    fun deleteDailyCruiser(id: String) {
        context.database.use(DeleteDailyCruiserAction(id))
    }

    /**
     * id is the cruise info id that storeCruiseInfo wrote, not the row's own id.
     */
    fun deleteCruiseInfo(id: String) {
        context.database.use(DeleteCruiseInfoAction(id))
    }


    /**
     * id is the edoc id that storeEdoc wrote, not the row's own id.
     */
    fun deleteGuestDoc(id: String) {
        context.database.use(DeleteGuestDocAction(id))
    }

    fun deleteGuestDocs(tripId: String) {
        context.database.use {
            delete(GuestDoc.TABLE_NAME, "${GuestDoc.COLUMN_TRIP_ID} = {tripId}", "tripId" to tripId)
        }
    }

    /**
     * Returns null when no row matches. Anko's parseOpt throws if more than one row matches.
     */
    fun findPOIMap(id: Int): POIMapResult? = context.database.use(FindPOIMapQuery(id))

    /**
     * id is the raw offer id. The trip id is appended here to match the stored row key.
     */
    fun findOffer(id: String, tripId:String): Offer? = context.database.use(FindOfferQuery(id, tripId))

    /**
     * id is the raw waiver id. The row key "<id>-<tripId>" is built here.
     */
    fun findWaiver(id: String, tripId:String): WaiverResponse? = context.database.use(FindWaiverQuery(id, tripId))

    fun findAllDailyCruisers(tripId: String): List<DailyCruiser> = context.database.use {
        select(DailyCruiser.TABLE_NAME).whereSimple("${DailyCruiser.COLUMN_TRIP_ID}=?", tripId)
            .exec(FindAllDailyCruisersParser)
    }

    fun findAllCruiseInfos(tripId: String): List<CruiseInfo> = context.database.use {
        select(CruiseInfo.TABLE_NAME).whereSimple("${CruiseInfo.COLUMN_TRIP_ID}=?", tripId)
            .exec(FindAllCruiseInfosParser)
    }
    /**
     * Only rows whose viewed column is exactly 0 count as not viewed.
     */
    fun findAllCruiseOffersNotViewed(tripId:String):List<Offer> = context.database.use {
        select(Offer.TABLE_NAME)
            .whereArgs("${Offer.COLUMN_VIEWED} = 0 and ${Offer.COLUMN_TRIPID} = {tripId}",
                "tripId" to tripId)
            .exec(FindAllCruiseOffersNotViewedParser)
    }

    fun findAllCruiseInfosNotViewed(tripId:String):List<CruiseInfo> = context.database.use {
        select(CruiseInfo.TABLE_NAME)
            .whereArgs("${CruiseInfo.COLUMN_VIEWED} = 0 and ${CruiseInfo.COLUMN_TRIP_ID} = {tripId}",
                "tripId" to tripId)
            .exec(FindAllCruiseInfosNotViewedParser)
    }

    fun findAllDailyCruiserNotViewed(tripId:String):List<DailyCruiser> = context.database.use {
        select(DailyCruiser.TABLE_NAME)
            .whereArgs("${DailyCruiser.COLUMN_VIEWED} = 0 and ${DailyCruiser.COLUMN_TRIP_ID} = {tripId}",
                "tripId" to tripId)
            .exec(FindAllDailyCruiserNotViewedParser)
    }

    fun findAllGuestEdocs(tripId: String): List<GuestDoc> = context.database.use {
        select(GuestDoc.TABLE_NAME).whereSimple("${GuestDoc.COLUMN_TRIP_ID}=?", tripId)
            .exec(FindAllGuestEdocsParser)
    }

    /**
     * id is compared with the daily id column (dailyCruiser.id), not with the row's own id.
     */
    fun findDailyCruise(id: String, tripId:String): DailyCruiser? =
        context.database.use(FindDailyCruiseQuery(id, tripId))

    fun findCruiseInfo(id: String, tripId:String): CruiseInfo? =
        context.database.use(FindCruiseInfoQuery(id, tripId))

    fun findEDoc(id: String, tripId:String): GuestDoc? = context.database.use(FindEDocQuery(id, tripId))

    /**
     * At most one booking per trip is expected, because parseOpt throws when several rows match.
     */
    fun findBooking(tripId:String): Booking? = context.database.use(FindBookingQuery(tripId))

    fun findAllOffers(tripId: String): List<Offer> = context.database.use(FindAllOffersQuery(tripId))

    fun findAllWaivers(tripId: String): List<WaiverResponse> = context.database.use(FindAllWaiversQuery(tripId))

    fun findAllPOIMaps(poiKey: String): List<POIMapResult> = context.database.use(FindAllPOIMapsQuery(poiKey))

    fun findAllGuest(bookingNumber:String):List<Guest> = context.database.use(FindAllGuestQuery(bookingNumber))

    /**
     * Backs the duplicate check in storeGuest. Both values are bound as strings.
     */
    fun findGuest(guestId: String, bookingId: String): Guest?  = context.database.use(FindGuestQuery(guestId, bookingId))

    /**
     * A duration row has no id of its own. It is paired with its activity only by key and trip id.
     */
    fun findActivityDuration(key: String, tripId: String): Duration? =
        context.database.use(FindActivityDurationQuery(key, tripId))

    // Each loaded activity gets its stored duration attached.
    fun findAllActivities(tripId: String): ArrayList<TripActivity> =
        context.database.use(FindAllActivitiesQuery(tripId, this))

    /**
     * One extra query runs per activity to attach its duration. An activity with a null key
     * throws.
     */
    fun findAllActivities(tripId: String, poiId: String, day: Int): ArrayList<TripActivity> =
        context.database.use(FindAllActivitiesByDayQuery(tripId, day, poiId, this))


    /**
     * Backs the duplicate check in storeTripActivity, which uses key and trip id.
     */
    fun findTripActivity(key: String, tripId: String): TripActivity? =
        context.database.use(FindTripActivityQuery(key, tripId))

    // Updates the last-check time of an existing template row; no row is inserted.
    fun updateLastCheckEmailTemplate(emailTemplate: EmailTemplate) {
        context.database.use(BrTripRepositoryUpdateLastCheckEmailTemplate(emailTemplate))
    }

    fun updateDailyCruiser(dailyCruiser: DailyCruiser) {
        context.database.use(BrTripRepositoryUpdateDailyCruiser(dailyCruiser))
    }

    fun updateCruiseInfo(cruiseInfo: CruiseInfo) {
        context.database.use(BrTripRepositoryUpdateCruiseInfo(cruiseInfo))
    }


    fun updateGuestEdoc(guestEdoc: GuestDoc) {
        context.database.use(BrTripRepositoryUpdateGuestEdoc(guestEdoc))
    }

    /**
     * Every field is written to the row whose id is offer.id. Returns the number of rows changed.
     */
    fun updateOffer(offer: Offer, tripId:String):Int = context.database.use(BrTripRepositoryUpdateOffer(offer))

    /**
     * Matches the "<waiverId>-<tripId>" row key. Name, title, terms and accepted are written.
     * Returns the number of rows changed.
     */
    fun updateWaiver(waiverResponse: WaiverResponse, tripId: String):Int =
        context.database.use(BrTripRepositoryUpdateWaiver(waiverResponse, tripId))

    /**
     * Path, md5 and thumbnail are written. id must be non-null.
     */
    fun updatePOIMap(poiMap: POIMapResult) {
        context.database.use(BrTripRepositoryUpdatePOIMap(poiMap))
    }

    /**
     * Deletes the trip's activities and their durations. Returns the number of duration rows
     * removed.
     */
    fun deleteDailyActivity(tripId: String): Int = context.database.use(DeleteDailyActivityAction(tripId))

    /**
     * offerId must be the full row key "<offerId>-<tripId>" written by storeOffer, because that is
     * what COLUMN_ID holds.
     */
    fun deleteOffer(offerId: String) {
        Log.d("Offer", "Deleting offer $offerId")
        context.database.use {
            delete(
                Offer.TABLE_NAME, "${Offer.COLUMN_ID} = {id}", "id" to offerId
            )
        }

    }

    /**
     * Takes the raw waiver id and builds the "<waiverId>-<tripId>" row key itself.
     */
    fun deleteWaiver(waiverId: String, tripId: String) {
        Log.d("Waiver", "Deleting waiver $waiverId")
        context.database.use {
            delete(WaiverResponse.TABLE_NAME, "${WaiverResponse.COLUMN_ID} = {id}", "id" to "$waiverId-$tripId")
        }
    }

    /**
     * POI map ids are raw integers with no trip suffix.
     */
    fun deletePOIMap(id: Int) {
        Log.d("POIMap", "Deleting poi map $id")
        context.database.use {
            delete(POIMapResult.TABLE_NAME, "${POIMapResult.COLUMN_ID} = {id}", "id" to id)
        }
    }
}
