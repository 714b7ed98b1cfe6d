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
 * Local storage for trip data through the Anko SQLite helper. Most per-trip rows use the key
 * "<itemId>-<tripId>", so one item can be stored once for each trip. For example, item "12" on
 * trip "T9" becomes row "12-T9". Each method opens its own database.use block, and no multi-step
 * method here runs in a transaction.
 */
class BrTripRepository(context: Context) :
    TripRepository(context) {


    /**
     * Row id is "<dailyCruiser.id>-<tripId>". This is a plain insert with no existence check. It
     * returns the new row id, or -1 if SQLite rejects the row.
     */
    fun storeDailyCruise(dailyCruiser: DailyCruiser, tripId: String): Long = context.database.use {
        insert(
            DailyCruiser.TABLE_NAME,
            Pair(DailyCruiser.COLUMN_ID, dailyCruiser.id + "-" + tripId),
            Pair(DailyCruiser.COLUMN_TRIP_ID, tripId),
            Pair(DailyCruiser.COLUMN_POI_ID, dailyCruiser.poiId),
            Pair(DailyCruiser.COLUMN_CRUISE_POI_TYPE, dailyCruiser.cruisePoiType),
            Pair(DailyCruiser.COLUMN_DAILY_POI_ID, dailyCruiser.dailyCruiseId),
            Pair(DailyCruiser.COLUMN_TIME_OF_DAY, dailyCruiser.timeOfDay),
            Pair(DailyCruiser.COLUMN_INTERNATIONAL_CRUISE, dailyCruiser.internationalCruise),
            Pair(DailyCruiser.COLUMN_USDOLLAR_CRUISE, dailyCruiser.uSDollarCruise),
            Pair(DailyCruiser.COLUMN_FULL_IMG_FILENAME, dailyCruiser.fullImageFileName),
            Pair(DailyCruiser.COLUMN_FULL_IMG_MD5, dailyCruiser.fullImageMD5),
            Pair(DailyCruiser.COLUMN_THUMB_IMG_FILENAME, dailyCruiser.thumbImgFileName),
            Pair(DailyCruiser.COLUMN_THUMB_IMG_MD5, dailyCruiser.thumbImgMD5),
            Pair(DailyCruiser.COLUMN_NOTIFICATION_MESSAGE, dailyCruiser.notificationMessage),
            Pair(DailyCruiser.COLUMN_SEND_NOTIFICATION_TO_APP, dailyCruiser.sendNotificationToApp),
            Pair(DailyCruiser.COLUMN_VIEWED, dailyCruiser.viewed),
            Pair(DailyCruiser.COLUMN_SHORT_NAME, dailyCruiser.shortName),
            Pair(DailyCruiser.COLUMN_ADVISORY, dailyCruiser.advisory),
            Pair(DailyCruiser.COLUMN_ADVISORY_MESSAGE, dailyCruiser.advisoryMessage),
            Pair(DailyCruiser.COLUMN_TRAVEL_AGENT, dailyCruiser.isAvailableForTravelAgent),
            Pair(DailyCruiser.COLUMN_CRUISE, dailyCruiser.cruise),
            Pair(DailyCruiser.COLUMN_POI_NAME, dailyCruiser.poiName),
            Pair(DailyCruiser.COLUMN_CRUISE_DATE, dailyCruiser.cruiseDate),
            Pair(DailyCruiser.COLUMN_REGIONNAME, dailyCruiser.cruiseRegionName),
            Pair(DailyCruiser.COLUMN_USER_EMAIL, dailyCruiser.userEmail),
            Pair(DailyCruiser.COLUMN_ASHORE, dailyCruiser.aShore),
            Pair(DailyCruiser.COLUMN_ONBOARD, dailyCruiser.onBoard),
            Pair(DailyCruiser.COLUMN_CRUISING, dailyCruiser.cruising),
            Pair(DailyCruiser.COLUMN_DAILYHTML, dailyCruiser.dailyHTML),
            Pair(DailyCruiser.COLUMN_PORTOFDEPART, dailyCruiser.portOfDepart),
            Pair(DailyCruiser.COLUMN_PORT, dailyCruiser.port),
            Pair(DailyCruiser.COLUMN_REGIONID, dailyCruiser.regionId),
            Pair(DailyCruiser.COLUMN_CUSTOMPURCHASE, dailyCruiser.customPurchase),
            Pair(DailyCruiser.COLUMN_CUSTOMICON, dailyCruiser.customIcon),
            Pair(DailyCruiser.COLUMN_TRIPNAME, dailyCruiser.tripName)
        )
    }

    /**
     * Both the composite row id and the raw infoId are stored. findCruiseInfo looks rows up by the
     * composite id. This returns the new row id, or -1 on failure.
     */
    fun storeCruiseInfo(cruiseInfo: CruiseInfo, tripId: String): Long = context.database.use {
        insert(
            CruiseInfo.TABLE_NAME,
            Pair(CruiseInfo.COLUMN_ID, cruiseInfo.infoId + "-" + tripId),
            Pair(CruiseInfo.COLUMN_INFOID, cruiseInfo.infoId),
            Pair(CruiseInfo.COLUMN_TRIP_ID, tripId),
            Pair(CruiseInfo.COLUMN_NAME, cruiseInfo.name),
            Pair(CruiseInfo.COLUMN_FULL_IMG_FILENAME, cruiseInfo.fullImageFileName),
            Pair(CruiseInfo.COLUMN_FULL_IMG_MD5, cruiseInfo.fullImageMD5),
            Pair(CruiseInfo.COLUMN_THUMB_IMG_FILENAME, cruiseInfo.thumbImgFileName),
            Pair(CruiseInfo.COLUMN_THUMB_IMG_MD5, cruiseInfo.thumbImgMD5),
            Pair(CruiseInfo.COLUMN_NOTIFICATION_MESSAGE, cruiseInfo.notificationMessage),
            Pair(CruiseInfo.COLUMN_SEND_NOTIFICATION_TO_APP, cruiseInfo.sendNotificationToApp),
            Pair(CruiseInfo.COLUMN_VIEWED, cruiseInfo.viewed),
            Pair(CruiseInfo.COLUMN_TRAVEL_AGENT, cruiseInfo.isAvailableForTravelAgent),
            Pair(CruiseInfo.COLUMN_TEXT, cruiseInfo.text),
            Pair(CruiseInfo.COLUMN_PLEASE_NOTE, cruiseInfo.pleaseNote),
            Pair(CruiseInfo.COLUMN_TYPE, cruiseInfo.type),
            Pair(CruiseInfo.COLUMN_ORDERING, cruiseInfo.ordering)
        )
    }

    /**
     * Both the composite row id and the raw docId are stored. findEDoc matches on docId and trip
     * id columns, not on the composite id. This returns the new row id, or -1 on failure.
     */
    fun storeEdoc(guestDoc: GuestDoc, tripId: String): Long = context.database.use {
        insert(
            GuestDoc.TABLE_NAME,
            Pair(GuestDoc.COLUMN_ID, guestDoc.docId + "-" + tripId),
            Pair(GuestDoc.COLUMN_DOCID, guestDoc.docId),
            Pair(GuestDoc.COLUMN_TRIP_ID, tripId),
            Pair(GuestDoc.COLUMN_NAME, guestDoc.name),
            Pair(GuestDoc.COLUMN_FULL_IMG_FILENAME, guestDoc.fullImageFileName),
            Pair(GuestDoc.COLUMN_FULL_IMG_MD5, guestDoc.fullImageMD5),
            Pair(GuestDoc.COLUMN_THUMB_IMG_FILENAME, guestDoc.thumbImgFileName),
            Pair(GuestDoc.COLUMN_THUMB_IMG_MD5, guestDoc.thumbImgMD5),
            Pair(GuestDoc.COLUMN_NOTIFICATION_MESSAGE, guestDoc.notificationMessage),
            Pair(GuestDoc.COLUMN_SEND_NOTIFICATION_TO_APP, guestDoc.sendNotificationToApp),
            Pair(GuestDoc.COLUMN_VIEWED, guestDoc.viewed),
            Pair(GuestDoc.COLUMN_TRAVEL_AGENT, guestDoc.isAvailableForTravelAgent),
            Pair(GuestDoc.COLUMN_EMAIL_CONTENT, guestDoc.emailContent),
            Pair(GuestDoc.COLUMN_TEXT, guestDoc.text),
            Pair(GuestDoc.COLUMN_PLEASE_NOTE, guestDoc.pleaseNote),
            Pair(GuestDoc.COLUMN_TYPE, guestDoc.type),
            Pair(GuestDoc.COLUMN_ORDERING, guestDoc.ordering)

        )
    }

    /**
     * booking.id is stored as given, with no trip suffix. Rows are found by trip id and deleted by
     * booking id. This returns the new row id, or -1 on failure.
     */
    fun storeTripBooking(booking: Booking): Long = context.database.use {
        insert(
            Booking.TABLE_NAME,
            Pair(Booking.COLUMN_ID, booking.id),
            Pair(Booking.COLUMN_BOOKING_ID, booking.bookingId),
            Pair(Booking.COLUMN_TRIP_ID, booking.tripId),
            Pair(Booking.COLUMN_TRIPNAME, booking.tripName),
            Pair(Booking.COLUMN_CRUISE_START_DATE, booking.cruiseStartDate),
            Pair(Booking.COLUMN_CRUISE_END_DATE, booking.cruiseEndDate),
            Pair(Booking.COLUMN_COMPANY_NAME, booking.companyName),
            Pair(Booking.COLUMN_THANK_YOU_PAGE_MESSAGE, booking.thankyoupageMessage),
            Pair(Booking.COLUMN_HEADER_CONTENT, booking.headerContent),
            Pair(Booking.COLUMN_FOOTER_CONTENT, booking.footerContent),
            Pair(Booking.COLUMN_EMAIL_MESSAGE, booking.emailMessage),
            Pair(Booking.COLUMN_SENDFROM_EMAIL, booking.sendFromEmail),
            Pair(Booking.COLUMN_EMAIL_SUBJECT, booking.emailSubjectLine),
            Pair(Booking.COLUMN_PURCHASER_NAME, booking.purchaserName),
            Pair(Booking.COLUMN_PURCHASER_EMAIL, booking.purchaserEmail),
            Pair(Booking.COLUMN_PURCHASER_GUEST_ID, booking.purchaserGuestId),
            Pair(Booking.COLUMN_LOGO_URL, booking.logoUrl),
            Pair(Booking.COLUMN_AGENCY_NAME, booking.agencyName),
            Pair(Booking.COLUMN_AGENCY_ID, booking.agencyId),
            Pair(Booking.COLUMN_AGENCY_EMAIL, booking.agencyEmail),
            Pair(Booking.COLUMN_AGENT_NAME, booking.agentName),
            Pair(Booking.COLUMN_AGENT_EMAIL, booking.agentEmail),
            Pair(Booking.COLUMN_AGENT_GUEST_ID, booking.agentGuestID),
            Pair(Booking.COLUMN_SENDFROM_EMAIL, booking.sendFromEmail)
        )
    }

    // Offer rows are keyed by "<offerId>-<tripId>"; an existing row is updated instead of inserted.
    fun storeOffer(offer: Offer, tripId: String) {
        context.database.use {
            // offerId must be non-null or this throws before anything is written. The lookup
            // builds the same "<offerId>-<tripId>" key that the insert writes, so storing the same
            // offer twice goes to the update branch.
            val existingOffer = findOffer(offer.offerId!!, tripId)
            if (existingOffer != null) {
                // updateOffer writes only the viewed flag, so other changed fields of an already
                // stored offer are not saved by this call.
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
            // waiverId must be non-null. An existing "<waiverId>-<tripId>" row only gets its
            // viewed flag rewritten; terms, title and accepted keep their stored values.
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
            // POI maps are keyed by their raw id, not per trip. An existing map only gets its md5
            // updated, so a changed path or thumbnail is not stored by this call.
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
            // duration must be non-null. This check runs after the activity insert, so a null here
            // throws with the activity row already written and no matching duration row.
            val duration = tripActivity.duration!!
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
    fun deleteGuests(bookingNumber:String):Int = context.database.use {
        delete(
            "tbl_guest", "${Guest.COLUMN_BOOKING_NUMBER} = {bookingValue}",
            "bookingValue" to bookingNumber
        )
    }

    /**
     * Matches the booking id column, not the trip id. Returns the number of rows deleted.
     */
    fun deleteBooking(bookingNumber:String):Int = context.database.use {
        delete(Booking.TABLE_NAME,"${Booking.COLUMN_BOOKING_ID} = {bookingValue}", "bookingValue" to bookingNumber)
    }

    fun deleteDailyCruisers(tripId: String) {
        context.database.use {
            delete(DailyCruiser.TABLE_NAME, "${DailyCruiser.COLUMN_TRIP_ID} = {tripId}", "tripId" to tripId)
        }
    }

    /**
     * id is the full row key "<dailyCruiser.id>-<tripId>" as written by storeDailyCruise, not the
     * raw cruiser id.
     */
    fun deleteDailyCruiser(id: String) {
        context.database.use {
            delete(DailyCruiser.TABLE_NAME, "${DailyCruiser.COLUMN_ID} = {id}", "id" to id)
        }
    }

    /**
     * id is the full row key "<infoId>-<tripId>", not the raw infoId.
     */
    fun deleteCruiseInfo(id: String) {
        context.database.use {
            delete(CruiseInfo.TABLE_NAME, "${CruiseInfo.COLUMN_ID} = {id}", "id" to id)
        }
    }


    /**
     * id is the full row key "<docId>-<tripId>", not the raw docId.
     */
    fun deleteGuestDoc(id: String) {
        context.database.use {
            delete(GuestDoc.TABLE_NAME, "${GuestDoc.COLUMN_ID} = {id}", "id" to id)
        }
    }

    fun deleteGuestDocs(tripId: String) {
        context.database.use {
            delete(GuestDoc.TABLE_NAME, "${GuestDoc.COLUMN_TRIP_ID} = {tripId}", "tripId" to tripId)
        }
    }

    /**
     * Returns null when no row matches. Anko's parseOpt throws if more than one row matches.
     */
    fun findPOIMap(id: Int): POIMapResult? = context.database.use {
        select(POIMapResult.TABLE_NAME)
            .whereArgs("${POIMapResult.COLUMN_ID} = {id}", "id" to id)
            .parseOpt(POIMapResult.PARSER)
    }

    /**
     * id is the raw offer id. The trip id is appended here to match the stored row key.
     */
    fun findOffer(id: String, tripId:String): Offer? = context.database.use {
        select(Offer.TABLE_NAME)
            .whereArgs("${Offer.COLUMN_ID} = {id}", "id" to "$id-$tripId")
            .parseOpt(Offer.PARSER)
    }

    /**
     * id is the raw waiver id. The row key "<id>-<tripId>" is built here.
     */
    fun findWaiver(id: String, tripId:String): WaiverResponse? = context.database.use {
        select(WaiverResponse.TABLE_NAME)
            .whereArgs("${WaiverResponse.COLUMN_ID} = {id}", "id" to "$id-$tripId")
            .parseOpt(WaiverResponse.PARSER)
    }

    fun findAllDailyCruisers(tripId: String): List<DailyCruiser> = context.database.use {
        select(DailyCruiser.TABLE_NAME).whereSimple("${DailyCruiser.COLUMN_TRIP_ID}=?", tripId)
            .parseList(DailyCruiser.PARSER)
    }

    fun findAllCruiseInfos(tripId: String): List<CruiseInfo> = context.database.use {
        select(CruiseInfo.TABLE_NAME).whereSimple("${CruiseInfo.COLUMN_TRIP_ID}=?", tripId)
            .parseList(CruiseInfo.PARSER)
    }
    /**
     * Only rows whose viewed column is exactly 0 count as not viewed.
     */
    fun findAllCruiseOffersNotViewed(tripId:String):List<Offer> = context.database.use {
        select(Offer.TABLE_NAME)
            .whereArgs("${Offer.COLUMN_VIEWED} = 0 and ${Offer.COLUMN_TRIPID} = {tripId}",
                "tripId" to tripId)
            .parseList(Offer.PARSER)
    }

    fun findAllCruiseInfosNotViewed(tripId:String):List<CruiseInfo> = context.database.use {
        select(CruiseInfo.TABLE_NAME)
            .whereArgs("${CruiseInfo.COLUMN_VIEWED} = 0 and ${CruiseInfo.COLUMN_TRIP_ID} = {tripId}",
                "tripId" to tripId)
            .parseList(CruiseInfo.PARSER)
    }

    fun findAllDailyCruiserNotViewed(tripId:String):List<DailyCruiser> = context.database.use {
        select(DailyCruiser.TABLE_NAME)
            .whereArgs("${DailyCruiser.COLUMN_VIEWED} = 0 and ${DailyCruiser.COLUMN_TRIP_ID} = {tripId}",
                "tripId" to tripId)
            .parseList(DailyCruiser.PARSER)
    }

    fun findAllGuestEdocs(tripId: String): List<GuestDoc> = context.database.use {
        select(GuestDoc.TABLE_NAME).whereSimple("${GuestDoc.COLUMN_TRIP_ID}=?", tripId)
            .parseList(GuestDoc.PARSER)
    }

    /**
     * id is compared with the daily POI id column (dailyCruiseId), not with the row key used by
     * deleteDailyCruiser.
     */
    fun findDailyCruise(id: String, tripId:String): DailyCruiser? = context.database.use {
        select(DailyCruiser.TABLE_NAME)
            .whereArgs(
                "${DailyCruiser.COLUMN_DAILY_POI_ID} = {id} and ${DailyCruiser.COLUMN_TRIP_ID} = {tripId}",
                "id" to id,
                "tripId" to tripId
            )
            .parseOpt(DailyCruiser.PARSER)
    }

    fun findCruiseInfo(id: String, tripId:String): CruiseInfo? = context.database.use {
        select(CruiseInfo.TABLE_NAME)
            .whereArgs("${CruiseInfo.COLUMN_ID} = {id}", "id" to "$id-$tripId")
            .parseOpt(CruiseInfo.PARSER)
    }

    fun findEDoc(id: String, tripId:String): GuestDoc? = context.database.use {
        select(GuestDoc.TABLE_NAME)
            .whereArgs(
                "${GuestDoc.COLUMN_DOCID} = {id} and ${GuestDoc.COLUMN_TRIP_ID} = {tripId}",
                "id" to id,
                "tripId" to tripId
            )
            .parseOpt(GuestDoc.PARSER)
    }

    /**
     * At most one booking per trip is expected, because parseOpt throws when several rows match.
     */
    fun findBooking(tripId:String): Booking? = context.database.use {
        select(Booking.TABLE_NAME)
            .whereArgs("${Booking.COLUMN_TRIP_ID} = {id}", "id" to tripId)
            .parseOpt(Booking.PARSER)
    }

    fun findAllOffers(tripId: String): List<Offer> = context.database.use {
        select(Offer.TABLE_NAME).whereSimple("${Offer.COLUMN_TRIPID}=?", tripId)
            .parseList(Offer.PARSER)
    }

    fun findAllWaivers(tripId: String): List<WaiverResponse> = context.database.use {
        select(WaiverResponse.TABLE_NAME).whereSimple("${WaiverResponse.COLUMN_TRIPID}=?", tripId)
            .parseList(WaiverResponse.PARSER)
    }

    fun findAllPOIMaps(poiKey: String): List<POIMapResult> = context.database.use {
        select(POIMapResult.TABLE_NAME).whereSimple("${POIMapResult.COLUMN_POIKEY}=?", poiKey)
            .parseList(POIMapResult.PARSER)
    }

    fun findAllGuest(bookingNumber:String):List<Guest> = context.database.use {
        select("tbl_guest").whereSimple("${Guest.COLUMN_BOOKING_NUMBER} = ?",bookingNumber)
            .parseList(Guest.PARSER)
    }

    /**
     * Backs the duplicate check in storeGuest. Both values are bound as strings.
     */
    fun findGuest(guestId: String, bookingId: String): Guest?  = context.database.use {
            select("tbl_guest")
                .whereSimple("${Guest.COLUMN_ID} = ? AND ${Guest.COLUMN_BOOKING_NUMBER} = ?",guestId,bookingId)
                .parseOpt(Guest.PARSER)
    }

    /**
     * A duration row has no id of its own. It is paired with its activity only by key and trip id.
     */
    fun findActivityDuration(key: String, tripId: String): Duration? = context.database.use {
        select(Duration.TABLE_NAME)
            .whereArgs(
                "${Duration.COLUMN_KEY} = {poiKey} and ${Duration.COLUMN_TRIP_ID} = {tripId}",
                "poiKey" to key,
                "tripId" to tripId
            )
            .parseOpt(Duration.PARSER)
    }

    // Each loaded activity gets its stored duration attached.
    fun findAllActivities(tripId: String): ArrayList<TripActivity> = context.database.use {
        select(TripActivity.TABLE_NAME)
            .whereArgs("${TripActivity.COLUMN_TRIP_ID} = {tripId}", "tripId" to tripId)
            .parseList(TripActivity.ACTIVITY_PARSER).toCollection(ArrayList())
            .onEach { activity ->
                activity.key?.let { key -> activity.duration = findActivityDuration(key, tripId) }
            }
    }

    /**
     * One extra query runs per activity to attach its duration. An activity with a null key keeps
     * whatever duration the parser gave it.
     */
    fun findAllActivities(tripId: String, poiId: String, day: Int): ArrayList<TripActivity> =
        context.database.use {
            select(TripActivity.TABLE_NAME)
                .whereArgs(
                    "${TripActivity.COLUMN_TRIP_ID} = {tripId} and ${TripActivity.COLUMN_POI_ID} = {poiId} and ${TripActivity.COLUMN_DAY} = {day}",
                    "tripId" to tripId,
                    "poiId" to poiId,
                    "day" to day
                )
                .parseList(TripActivity.ACTIVITY_PARSER).toCollection(ArrayList())
                .onEach { activity ->
                    activity.key?.let { key -> activity.duration = findActivityDuration(key, tripId) }
                }
        }


    /**
     * Backs the duplicate check in storeTripActivity, which uses key and trip id.
     */
    fun findTripActivity(key: String, tripId: String): TripActivity? = context.database.use {
        select(TripActivity.TABLE_NAME)
            .whereArgs(
                "${TripActivity.COLUMN_TRIP_ID} = {tripId} and ${TripActivity.COLUMN_KEY} = {key}",
                "tripId" to tripId,
                "key" to key
            ).parseOpt(TripActivity.ACTIVITY_PARSER)
    }

    // Updates the last-checked time of an existing template row, or inserts a new row.
    fun updateLastCheckEmailTemplate(emailTemplate: EmailTemplate) {
        context.database.use {
            // emailTemplate.id must be non-null. The existence check only counts matching rows and
            // reads none of them.
            val rowLastChecked =
                select(EmailTemplate.TABLE_NAME).whereSimple("${EmailTemplate.COLUMN_ID} = ?", emailTemplate.id!!).exec {
                    count > 0
                }
            if (rowLastChecked) update(
                EmailTemplate.TABLE_NAME,
                EmailTemplate.COLUMN_LAST_CHECKED to emailTemplate.lastChecked
            ).whereArgs(
                "${EmailTemplate.COLUMN_ID} = {id}",
                "id" to emailTemplate.id!!
            ).exec()
            else
                insert(
                    EmailTemplate.TABLE_NAME,
                    Pair(EmailTemplate.COLUMN_ID, emailTemplate.id),
                    Pair(EmailTemplate.COLUMN_LAST_CHECKED, emailTemplate.lastChecked)
                )
        }
    }

    fun updateDailyCruiser(dailyCruiser: DailyCruiser) {
        context.database.use {
            update(
                DailyCruiser.TABLE_NAME,
                DailyCruiser.COLUMN_ASHORE to dailyCruiser.aShore,
                DailyCruiser.COLUMN_USDOLLAR_CRUISE to dailyCruiser.uSDollarCruise,
                DailyCruiser.COLUMN_ONBOARD to dailyCruiser.onBoard,
                DailyCruiser.COLUMN_ADVISORY to dailyCruiser.advisory
            ).whereArgs(
                "${DailyCruiser.COLUMN_ID} = {id}",
                "id" to dailyCruiser.id
            ).exec()
        }
    }

    fun updateCruiseInfo(cruiseInfo: CruiseInfo) {
        context.database.use {
            update(
                CruiseInfo.TABLE_NAME,
                CruiseInfo.COLUMN_NAME to cruiseInfo.name,
                CruiseInfo.COLUMN_VIEWED to cruiseInfo.viewed,
                CruiseInfo.COLUMN_ORDERING to cruiseInfo.ordering
            ).whereArgs(
                "${CruiseInfo.COLUMN_ID} = {id}",
                "id" to cruiseInfo.infoId
            ).exec()
        }
    }


    fun updateGuestEdoc(guestEdoc: GuestDoc) {
        context.database.use {
            update(
                GuestDoc.TABLE_NAME,
                GuestDoc.COLUMN_VIEWED to guestEdoc.viewed
            ).whereArgs(
                "${GuestDoc.COLUMN_ID} = {id}",
                "id" to guestEdoc.docId
            ).exec()
        }
    }

    /**
     * Only the viewed flag is written. Returns the number of rows changed.
     */
    fun updateOffer(offer: Offer, tripId:String):Int = context.database.use {
        update(Offer.TABLE_NAME,
            Offer.COLUMN_VIEWED to offer.viewed
        ).whereArgs(
            "${Offer.COLUMN_OFFERID} = {id}",
            "id" to offer.offerId!!
        ).exec()
    }

    /**
     * Matches the "<waiverId>-<tripId>" row key. Only viewed is written. Returns the number of
     * rows changed.
     */
    fun updateWaiver(waiverResponse: WaiverResponse, tripId: String):Int = context.database.use {
        update(WaiverResponse.TABLE_NAME,
            WaiverResponse.COLUMN_VIEWED to waiverResponse.viewed
        ).whereArgs(
            "${WaiverResponse.COLUMN_ID} = {id}",
            "id" to "${waiverResponse.waiverId}-$tripId"
        ).exec()
    }

    /**
     * Only md5 is written. id must be non-null.
     */
    fun updatePOIMap(poiMap: POIMapResult) {
        context.database.use {
            update(POIMapResult.TABLE_NAME,
                POIMapResult.COLUMN_MD5 to poiMap.md5
            ).whereArgs(
                "${POIMapResult.COLUMN_ID} = {id}",
                "id" to poiMap.id!!
            ).exec()
        }
    }

    /**
     * Deletes from the activity table only. Returns the number of rows removed.
     */
    fun deleteDailyActivity(tripId: String): Int = context.database.use {
        delete(
            TripActivity.TABLE_NAME, "${TripActivity.COLUMN_TRIP_ID} = {id}", "id" to tripId
        )
    }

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
