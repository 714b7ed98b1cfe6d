/*
 * Wraps the trip service endpoints in callback or suspend functions, so callers can request
 * surveys, documents, bookings, activities, waivers, dining data, offers and notification
 * registration without handling Retrofit themselves. Each method builds a Retrofit Call and hands
 * it to the inherited performCall along with a request-specific callback object that receives the
 * outcome. Most calls are built from the shared WebServiceAma instance; the two notification calls
 * use the inherited webService instead. Callback-style methods run inside Anko's doAsync, so the
 * call is created on a background thread. Suspend methods use suspendCancellableCoroutine and stay
 * suspended until their callback object resumes the continuation it was given, while downloads
 * build a separate Retrofit instance per call with that call's listener.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.interfaces.OnAttachmentDownloadListener
import com.dalsarel.triptraka.interfaces.WebServiceAma
import com.dalsarel.triptraka.models.ActivityRegistrationsResponse
import com.dalsarel.triptraka.models.ActivitySelectionSubmitRequest
import com.dalsarel.triptraka.models.ActivitySelectionSubmitResponse
import com.dalsarel.triptraka.models.ActivitySelectionsPaymentStatus
import com.dalsarel.triptraka.models.ActivitySelectionsStatus
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.CruiseInfo
import com.dalsarel.triptraka.models.DailyCruiser
import com.dalsarel.triptraka.models.DiningMenu
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.GuestDoc
import com.dalsarel.triptraka.models.NotificationRegisterResponse
import com.dalsarel.triptraka.models.Offer
import com.dalsarel.triptraka.models.POIMapResult
import com.dalsarel.triptraka.models.RegisterBookingResponse
import com.dalsarel.triptraka.models.SendOfferEmailResponse
import com.dalsarel.triptraka.models.ShipRestaurant
import com.dalsarel.triptraka.models.StartupResponse
import com.dalsarel.triptraka.models.SurveyResponse
import com.dalsarel.triptraka.models.SurveyStatusResponse
import com.dalsarel.triptraka.models.SurveySubmitRequest
import com.dalsarel.triptraka.models.SurveySubmitResponse
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.models.WaiverAcceptedResponse
import com.dalsarel.triptraka.models.WaiverResponse
import com.dalsarel.triptraka.models.WaiverStatus
import com.dalsarel.triptraka.models.Weather
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call

/**
 * Takes its context and performCall from ApiHelper and declares only one field, the shared
 * webServiceAma, keeping no per-request state of its own.
 */
class BrApiHelper(context: Context) : ApiHelper(context) {

    /**
     * Receiver form of ApiHelper.performCall, used by the requests below.
     */
    fun <T> Call<T>.performCall(isShowInternetError: Boolean = false, isBackground: Boolean = false, callback: (Pair<T & Any, ErrorResponse>?) -> Unit) =
        this@BrApiHelper.performCall(this, isShowInternetError, isBackground, callback = callback)

    /**
     * Built once when the helper is constructed and reused by every non-download request here
     * except the two notification calls; the 3000L argument goes to RetrofitBuilder.retroFit
     * unchanged.
     */
    val webServiceAma: WebServiceAma = RetrofitBuilder(context).retroFit(3000L)
        .create(WebServiceAma::class.java)

    /*------------------------------------------Get Survey------------------------------------------*/

    fun getSurvey(id: String, tripId: String, callback: (Pair<SurveyResponse?, ErrorResponse?>?) -> Unit) = doAsync {
        // Runs on doAsync's background thread; the positional false is isShowInternetError, and
        // the caller's callback receives a pair whose second side is an ErrorResponse.
        webServiceAma.getSurvey(id, tripId).performCall(false, callback = GetSurveyCallback(callback))
    }

    /*------------------------------------------------------------------------------------------*/

    /*---------------------------------------Get Survey Status--------------------------------------*/

    fun getSurveyStatus(id: String, tripId: String, callback: (Pair<SurveyStatusResponse?, ErrorResponse?>?) -> Unit) = doAsync {
        // Same pattern as getSurvey against the survey-status endpoint, with id and tripId passed
        // in the order they arrive.
        webServiceAma.getSurveyStatus(id, tripId).performCall(false, callback = GetSurveyStatusCallback(callback))
    }

    /*------------------------------------------------------------------------------------------*/

    /*---------------------------------------Submit Survey--------------------------------------*/

    fun submitSurvey(request: SurveySubmitRequest, callback: (SurveySubmitResponse?) -> Unit) = doAsync {
        // The caller's callback carries only a SurveySubmitResponse or null, with no ErrorResponse
        // side, unlike getSurvey and getSurveyStatus.
        webServiceAma.submitSurvey(request).performCall(false, callback = SubmitSurveyCallback(callback))
    }

    /*------------------------------------------------------------------------------------------*/

    /*-------------------------------------Get Daily & Press Release--------------------------------------*/

    fun getDailyCruisers(tripId: String, callback: (List<DailyCruiser>?) -> Unit) = doAsync {
        // Fetches the list of daily entries for a trip; the file body of a single entry comes from
        // downloadDailyCruiser, which calls a two-argument getDailyCruisers on a separate download
        // service.
        webServiceAma.getDailyCruisers(tripId).performCall(false, callback = GetDailyCruisersCallback(callback))
    }

    /*------------------------------------------------------------------------------------------*/

    /*-------------------------------------Cruise Infos--------------------------------------*/

    fun getCruiseInfos(tripId: String, callback: (List<CruiseInfo>?) -> Unit) = doAsync {
        // List counterpart of downloadCruiseInfo; the caller gets the list or null.
        webServiceAma.getCruiseInfos(tripId).performCall(false, callback = GetCruiseInfosCallback(callback))
    }

    /*------------------------------------------------------------------------------------------*/

    /*-------------------------------------Guest E-Docs--------------------------------------*/

    fun getGuestEDocs(tripId: String, callback: (List<GuestDoc>?) -> Unit) = doAsync {
        // List counterpart of downloadGuestEDoc; like the other list fetches it passes false for
        // isShowInternetError.
        webServiceAma.getGuestEDocs(tripId).performCall(false, callback = GetGuestEDocsCallback(callback))
    }

    /*------------------------------------------------------------------------------------------*/

    fun getTripBooking(
        tripId: String,
        retry: Boolean = false,
        callback: (Pair<BookingData, ErrorResponse?>?) -> Unit
    ) {
        // Not wrapped in doAsync, so the token read, the signing and the call creation all happen
        // on the caller's thread; if no token is stored, token!! below throws NullPointerException
        // before any request is made.
        val token = Preferences(context).token

        // The timestamp is taken once and used both as a request argument and as the signed input,
        // so the signature always matches the exact timestamp that is sent.
        val timestamp = Utils.getTimestamSignatureNow()
        // The signature is derived from that timestamp and the stored token's secret.
        val signature = Utils.hashMac(timestamp, token!!.secret)

        // TripBookingRetryCallback receives the retry flag, this helper and the trip id besides
        // the caller's callback, which are the same inputs a fresh getTripBooking call takes;
        // retry defaults to false.
        webServiceAma.getTripBooking(tripId, timestamp, signature)
            .performCall(callback = TripBookingRetryCallback(retry, this, tripId, callback))
    }

    /*---------------------------------Set Cabin----------------------------------*/
    fun setCabin(
        tripId: String,
        cabin: String,
        callback: (Any?) -> Unit) = doAsync {
        // setCabin and setGuest pass true for isShowInternetError, unlike the reads; the caller's
        // callback takes Any?, so it gets no typed response.
        webServiceAma.setCabin(tripId, cabin).performCall(true, callback = SetCabinCallback(callback))
    }
    /*-------------------------------------------------------------------------------*/

    /*---------------------------------Set Guest (tamu)----------------------------------*/
    fun setGuest(
        tripId: String,
        guestId: String,
        callback: (Any?) -> Unit) = doAsync {
        // Same shape as setCabin, with the guest id in place of the cabin.
        webServiceAma.setGuest(tripId, guestId).performCall(true, callback = SetGuestCallback(callback))
    }
    /*-------------------------------------------------------------------------------*/

    /*---------------------------------Activities----------------------------------*/
    fun getTripActivities(tripId: String, poiId: String, day: Int, callback: (List<TripActivity>?) -> Unit) = doAsync {
        // This overload narrows activities to one POI and day through getActivitiesPoi and always
        // runs with performCall's default flags.
        webServiceAma.getActivitiesPoi(tripId, poiId, day).performCall(callback = PoiActivitiesCallback(callback))
    }

    fun getTripActivities(tripId: String, isBackground: Boolean = false, callback: (List<TripActivity>?) -> Unit) = doAsync {
        // Whole-trip overload; isBackground is forwarded to performCall and defaults to false.
        webServiceAma.getActivities(tripId).performCall(isBackground = isBackground, callback = TripActivitiesCallback(callback))
    }

    fun getTripActivityRegistrations(tripId: String, isBackground: Boolean = false, callback: (List<ActivityRegistrationsResponse>?) -> Unit) = doAsync {
        // Same isBackground forwarding as the whole-trip activity fetch, returning registration
        // records instead.
        webServiceAma.getActivityRegistrations(tripId).performCall(isBackground = isBackground, callback = GetTripActivityRegistrationsCallback(callback))
    }

    fun getTripActivityStatus(tripId: String, isBackground: Boolean = false, callback: (ActivitySelectionsStatus?) -> Unit) = doAsync {
        // Status counterpart of the registrations fetch, with the same isBackground forwarding.
        webServiceAma.getActivityStatus(tripId).performCall(isBackground = isBackground, callback = TripActivityStatusCallback(callback))
    }

    fun getTripActivityPaymentStatus(tripId: String, isBackground: Boolean = false, callback: (ActivitySelectionsPaymentStatus?) -> Unit) = doAsync {
        // Payment-status counterpart of getTripActivityStatus.
        webServiceAma.getActivityPaymentStatus(tripId).performCall(isBackground = isBackground, callback = GetTripActivityPaymentStatusCallback(callback))
    }

    suspend fun getTripActivityAcceptedStatus(tripId: String, activityKey: Int, poiId: String, date: String, guestId: String, isBackground: Boolean = false): WaiverStatus? = suspendCancellableCoroutine {
        // Suspends until GetTripActivityAcceptedStatusCallback resumes the continuation it
        // receives; if that never happens, the caller stays suspended until its coroutine is
        // cancelled.
        webServiceAma.activityAcceptedStatus(tripId, activityKey, poiId, date, guestId).performCall(isBackground = isBackground, callback = GetTripActivityAcceptedStatusCallback(it))
    }

    fun submitActivitySelection(request: ActivitySelectionSubmitRequest, callback: (Pair<ActivitySelectionSubmitResponse?, ErrorResponse?>?) -> Unit) = doAsync {
        // The response pair lets the caller see either a submit response or an ErrorResponse.
        webServiceAma.submitActivitySelections(request).performCall(false, callback = SubmitActivitySelectionCallback(callback))
    }
    /*-------------------------------------------------------------------------------*/

    /*---------------------------------Weather----------------------------------*/
    fun getWeather(poiId: String, tripId: String, day: Int, callback: (Weather?) -> Unit) = doAsync {
        // The parameters arrive as poiId, tripId, day, but the service receives tripId, poiId,
        // day; isBackground is fixed to true for this request.
        webServiceAma.getWeather(tripId, poiId, day).performCall(isBackground = true, callback = WeatherCallback(callback))
    }
    /*-------------------------------------------------------------------------------*/

    /*------------------------------------Booking-----------------------------------------*/

    suspend fun registerBooking(
        bookingCode: String?,
        lastName: String?
    ): RegisterBookingResponse? = suspendCancellableCoroutine {
        // Both arguments are nullable in the signature but forced with !!, so a null booking code
        // or last name throws NullPointerException inside the block before any request, and the
        // exception reaches the caller of registerBooking.
        webServiceAma.registerTripBooking(bookingCode!!, lastName!!)
            .performCall(true, callback = RegisterBookingContinuationCallback(it))
    }

    /**
     * Three-argument overload that also sends a guest id through registerTripBookingGuest and a
     * separate continuation callback; guestId is likewise forced non-null.
     */
    suspend fun registerBooking(
        bookingCode: String?,
        lastName: String?,
        guestId: String?
    ): RegisterBookingResponse? = suspendCancellableCoroutine {
        webServiceAma.registerTripBookingGuest(bookingCode!!, lastName!!, guestId!!)
            .performCall(true, callback = RegisterBookingContinuationCallbackAlt(it))
    }

    /*--------------------------------------------------------------------------------*/

    /*--------------------------------Register Notification-----------------------------------*/
    fun notificationRegister(callback: (NotificationRegisterResponse?) -> Unit) = doAsync {
        // The device token is read from BrPreferences on the background thread; a missing token
        // makes the !! below throw before anything is sent.
        val deviceToken = BrPreferences(context).deviceToken
        Log.d(context, BrBaseActivity.LOG_TAG, "DeviceToken: $deviceToken")
        // Uses the inherited webService rather than webServiceAma and passes the literal "fcm"
        // with the token; isShowInternetError is false and isBackground is true.
        webService.notificationRegister("fcm", deviceToken!!).performCall(false, isBackground = true, callback = NotificationRegisterCallback(callback))
    }
    /*--------------------------------------------------------------------------------*/

    /*--------------------------------Update Notification-----------------------------------*/
    fun notificationUpdate(callback: (NotificationRegisterResponse?) -> Unit) = doAsync {
        val registrationId = BrPreferences(context).registrationId
        // With no stored registration id there is nothing to update, so the caller gets null
        // straight away without a network call.
        if (!registrationId.isNullOrEmpty()) {
            webService.notificationUpdate(registrationId!!).performCall(isBackground = true, callback = NotificationUpdateCallback(callback))
        } else {
            // This callback runs on the doAsync thread, not on the thread that called
            // notificationUpdate.
            callback(null)
        }
    }
    /*--------------------------------------------------------------------------------*/

    /*---------------------------------Startup Message----------------------------------*/
    fun startupMessage(id: String, callback: (StartupResponse?) -> Unit) = doAsync {
        // Fetches the startup message for the given id, with isShowInternetError false.
        webServiceAma.messageStartup(id).performCall(false, callback = StartupMessageCallback(callback))
    }
    /*-------------------------------------------------------------------------------*/

    /*---------------------------------Waiver----------------------------------*/
    suspend fun waiver(type: Int): WaiverResponse? = suspendCancellableCoroutine {
        // Suspend form: the caller receives the WaiverResponse, or null, once
        // WaiverContinuationCallback resumes the continuation.
        webServiceAma.getWaiver(type).performCall(false, callback = WaiverContinuationCallback(it))
    }

    fun waivers(tripId: String, type: Int?, callback: (List<WaiverResponse>?) -> Unit) = doAsync {
        // type may be null and is forwarded unchanged; the two true arguments are the same for
        // every call.
        webServiceAma.getWaivers(tripId, type, true, true).performCall(false, callback = WaiversCallback(callback))
    }

    suspend fun waiverStatus(id: String, type: Int, clientId: String): WaiverStatus? = suspendCancellableCoroutine {
        // Status check for one client's waiver of the given type, resumed through
        // WaiverStatusContinuationCallback.
        webServiceAma.getWaiverStatus(id, type, clientId).performCall(false, callback = WaiverStatusContinuationCallback(it))
    }

    suspend fun waiverAccept(
        id: String,
        type: Int,
        clientId: String
    ): WaiverAcceptedResponse? = suspendCancellableCoroutine {
        // Acceptance takes the same id, type and clientId triple as waiverStatus, so a caller can
        // check the status first and then accept with the same values.
        webServiceAma.acceptWaiver(id, type, clientId).performCall(
            false,
            callback = WaiverAcceptContinuationCallback(
                it
            )
        )
    }
    /*-------------------------------------------------------------------------------*/

    /*---------------------------------Restaurants----------------------------------*/
    suspend fun getRestaurants(gpsDeviceId: String): List<ShipRestaurant>? = suspendCancellableCoroutine {
        // Restaurants are looked up by gpsDeviceId rather than by trip id.
        webServiceAma.getRestaurants(gpsDeviceId).performCall(callback = GetRestaurantsCallback(it))
    }
    /*-------------------------------------------------------------------------------*/

    /*---------------------------------Food Menus----------------------------------*/
    suspend fun getDiningMenus(
        restaurantId: String?,
        date: String
    ): List<DiningMenu>? = suspendCancellableCoroutine {
        // restaurantId is nullable but forced with !!, so a null id throws before the request;
        // date is passed as given.
        webServiceAma.getFoodMenus(restaurantId!!, date)
            .performCall(callback = GetDiningMenusCallback(it))
    }
    /*-------------------------------------------------------------------------------*/

    /*---------------------------------Download Daily Cruiser----------------------------------*/
    suspend fun downloadDailyCruiser(tripId: String, dailyId: String, onAttachmentDownloadListener: OnAttachmentDownloadListener): Pair<ResponseBody?, ErrorResponse?>? = suspendCancellableCoroutine {
        // A new Retrofit instance is built per download from retroFitDownload with this call's
        // listener instead of reusing webServiceAma; the two-argument getDailyCruisers returns one
        // entry's body as a ResponseBody.
        RetrofitBuilder(context).retroFitDownload(onAttachmentDownloadListener)
            .create(WebServiceAma::class.java).getDailyCruisers(tripId, dailyId)
            .performCall(callback = DownloadDailyCruiserCallback(it))
    }
    /*-------------------------------------------------------------------------------*/

    /*--------------------------------Download Cruise Infos-----------------------------------*/
    suspend fun downloadCruiseInfo(tripId: String, cruiseInfoId: String, onAttachmentDownloadListener: OnAttachmentDownloadListener): Pair<ResponseBody?, ErrorResponse?>? = suspendCancellableCoroutine {
        // Same per-call download service as downloadDailyCruiser, using getCruiseInfo to fetch a
        // single cruise info.
        RetrofitBuilder(context).retroFitDownload(onAttachmentDownloadListener)
            .create(WebServiceAma::class.java).getCruiseInfo(tripId, cruiseInfoId)
            .performCall(callback = DownloadCruiseInfoCallback(it))
    }
    /*--------------------------------------------------------------------------------*/

    /*---------------------------------Download Guest E-Doc----------------------------------*/
    suspend fun downloadGuestEDoc(
        tripId: String,
        eDocId: String,
        onAttachmentDownloadListener: OnAttachmentDownloadListener
    ): Pair<ResponseBody?, ErrorResponse?>? = suspendCancellableCoroutine {
        // Same download pattern, fetching one guest e-doc with getEdoc.
        RetrofitBuilder(context).retroFitDownload(onAttachmentDownloadListener)
            .create(WebServiceAma::class.java).getEdoc(tripId, eDocId)
            .performCall(callback = DownloadGuestEDocCallback(it))
    }
    /*-------------------------------------------------------------------------------*/

    /*--------------------------------Download Offer Attachment-----------------------------------*/
    suspend fun downloadOfferAttachment(
        offerId: String,
        onAttachmentDownloadListener: OnAttachmentDownloadListener
    ): Pair<ResponseBody?, ErrorResponse?>? = suspendCancellableCoroutine {
        // The offer attachment is keyed by offerId alone, with no trip id.
        RetrofitBuilder(context).retroFitDownload(onAttachmentDownloadListener)
            .create(WebServiceAma::class.java).getOfferAttachment(offerId).performCall(
                callback = DownloadOfferAttachmentCallback(it)
            )
    }
    /*--------------------------------------------------------------------------------*/

    /*--------------------------------Send offer emails-----------------------------------*/
    suspend fun sendOfferEmail(
        id: String,
        tripId: String
    ): SendOfferEmailResponse? = suspendCancellableCoroutine {
        // Not a download, so it goes through the shared webServiceAma, with isShowInternetError
        // false.
        webServiceAma.sendOfferEmail(id, tripId)
            .performCall(false, callback = SendOfferEmailContinuationCallback(it))
    }
    /*--------------------------------------------------------------------------------*/

    /*---------------------------------Download Food Menu----------------------------------*/
    suspend fun downloadFoodMenu(
        restaurantId: String,
        foodMenuId: String,
        onAttachmentDownloadListener: OnAttachmentDownloadListener
    ): ResponseBody? = suspendCancellableCoroutine {
        // Unlike the other downloads, this returns only a ResponseBody? rather than a pair with an
        // ErrorResponse.
        RetrofitBuilder(context).retroFitDownload(onAttachmentDownloadListener)
            .create(WebServiceAma::class.java).getFoodMenu(restaurantId, foodMenuId)
            .performCall(callback = DownloadFoodMenuCallback(it))
    }
    /*-------------------------------------------------------------------------------*/


    /*---------------------------------Offers----------------------------------*/
    fun getOffers(tripId: String, callback: (List<Offer>?) -> Unit) = doAsync {
        // Offers for the trip, delivered as a list or null.
        webServiceAma.getOffers(tripId).performCall(false, callback = GetOffersCallback(callback))
    }
    /*-------------------------------------------------------------------------------*/


    /*---------------------------------POI Maps----------------------------------*/
    fun getPOIMaps(poiKey: String, callback: (List<POIMapResult>?) -> Unit) = doAsync {
        // POI maps are keyed by poiKey, not by trip.
        webServiceAma.getPOIMaps(poiKey).performCall(false, callback = GetPOIMapsCallback(callback))
    }
    /*-------------------------------------------------------------------------------*/

}
