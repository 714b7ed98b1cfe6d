/*
 * Declares a Retrofit service in which each method maps one backend endpoint to a Call, covering
 * trip info, bookings, guest documents, waivers, dining, weather, activities, offers, maps and
 * surveys. Retrofit builds the implementation at runtime. It fills each {name} segment from the
 * matching @Path argument, appends @Query arguments to the URL, and turns @Body or @Field
 * arguments into the request body. The paths are relative constants in the companion object, so
 * they resolve against the base URL the Retrofit instance was built with. A returned Call does
 * nothing until the caller executes or enqueues it, and each Call can run only once.
 */
package com.dalsarel.triptraka.interfaces

import com.dalsarel.triptraka.models.ActivityRegistrationsResponse
import com.dalsarel.triptraka.models.ActivitySelectionSubmitRequest
import com.dalsarel.triptraka.models.ActivitySelectionSubmitResponse
import com.dalsarel.triptraka.models.ActivitySelectionsPaymentStatus
import com.dalsarel.triptraka.models.ActivitySelectionsStatus
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.CruiseInfo
import com.dalsarel.triptraka.models.DailyCruiser
import com.dalsarel.triptraka.models.DiningMenu
import com.dalsarel.triptraka.models.GuestDocResponse
import com.dalsarel.triptraka.models.OfferListResponse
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

import java.util.ArrayList

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

// @Streaming decorator indicates to Retrofit that the data should be retrieved as a stream

interface WebServiceAma {
    /**
     * Both values go in the query string and the POST carries no body, for example
     * "trip/registerbooking?bookingid=B1&lastname=X".
     */
    @POST(TRIP_REGISTER_BOOKING)
    @Headers(HAS_AUTHORIZATION)
    fun registerTripBooking(@Query("bookingid") bookingid: String, @Query("lastname") lastname: String): Call<RegisterBookingResponse>

    /**
     * Posts to the same path as registerTripBooking and adds only a guestId query value, so that
     * parameter alone separates the two requests.
     */
    @POST(TRIP_REGISTER_BOOKING)
    @Headers(HAS_AUTHORIZATION)
    fun registerTripBookingGuest(@Query("bookingid") bookingid: String, @Query("lastname") lastname: String, @Query("guestId") guestId: String): Call<RegisterBookingResponse>

    /**
     * Parses the body into a list of CruiseInfo, whereas getCruiseInfo on the single-item path
     * returns the raw body.
     */
    @GET(TRIP_INFOS)
    @Headers(HAS_AUTHORIZATION)
    fun getCruiseInfos(@Path("tripId") tripId: String): Call<List<CruiseInfo>>

    /**
     * Both path values are substituted and URL-encoded, so tripId "42" and id "7" give
     * "trip/42/tripinfo/7". The ResponseBody is not parsed, and the caller must read and close it.
     */
    @GET(TRIP_INFO)
    @Headers(HAS_AUTHORIZATION)
    fun getCruiseInfo(@Path("tripId") tripId: String, @Path("id") id: String): Call<ResponseBody>

    /**
     * Shares its name with the two-argument overload below, and Kotlin picks between them by
     * argument count: this one returns the parsed list, the other the raw body of a single day
     * planner.
     */
    @GET(TRIP_PLANNERS)
    @Streaming
    @Headers(HAS_AUTHORIZATION)
    fun getDailyCruisers(@Path("tripId") tripId: String): Call<List<DailyCruiser>>

    @GET(TRIP_DAILY_CRUISER)
    @Headers(HAS_AUTHORIZATION)
    fun getDailyCruisers(@Path("tripId") tripId: String, @Path("dailyId") dailyId: String): Call<ResponseBody>

    /**
     * The path segment is named tid while the Kotlin parameter is tripId, and only the annotation
     * name has to match {tid} in GUEST_EDOCS_LIST.
     */
    @GET(GUEST_EDOCS_LIST)
    @Headers(HAS_AUTHORIZATION)
    fun getGuestEDocs(@Path("tid") tripId: String): Call<GuestDocResponse>

    @GET(GUEST_EDOC)
    @Headers(HAS_AUTHORIZATION)
    fun getEdoc(@Path("tid") tripId: String, @Path("id") eDocId: String): Call<ResponseBody>

    /**
     * The only method here without the HAS_AUTHORIZATION header, so its request goes out without
     * that header line.
     */
    @GET(MESSAGE_ID)
    fun messageStartup(@Path("id") id: String): Call<StartupResponse>

    @FormUrlEncoded
    @POST(TRIP_BOOKING)
    @Headers(HAS_AUTHORIZATION)
    fun getTripBooking(@Path("tripId") tripId: String,
                       @Field("Timestamp") timestamp : String,
                       @Field("Signature") signature : String): Call<BookingData>

    /**
     * Retrofit leaves out a query parameter whose value is null, so passing null for type sends no
     * type filter. The two Booleans are written as "true" or "false".
     */
    @GET(WAIVER_LIST)
    @Headers(HAS_AUTHORIZATION)
    fun getWaivers(@Query("tripId") tripId: String, @Query("type") type: Int?, @Query("active") active: Boolean, @Query("published") published: Boolean): Call<java.util.ArrayList<WaiverResponse>>

    /**
     * Uses the same "waiver/{...}" shape as WAIVER_STATUS, filled here with the numeric type, so
     * the two requests differ only in the segment value and in the query values that
     * getWaiverStatus adds.
     */
    @GET(WAIVER_GET)
    @Headers(HAS_AUTHORIZATION)
    fun getWaiver(@Path("type") type: Int): Call<WaiverResponse>

    @GET(WAIVER_STATUS)
    @Headers(HAS_AUTHORIZATION)
    fun getWaiverStatus(@Path("id") id: String, @Query("type") type: Int, @Query("clientId") clientId: String): Call<WaiverStatus>

    /**
     * All three values travel in the query string, and the POST has no body.
     */
    @POST(WAIVER_ACCEPTED)
    @Headers(HAS_AUTHORIZATION)
    fun acceptWaiver(@Query("id") id: String, @Query("type") type: Int, @Query("clientId") clientId: String): Call<WaiverAcceptedResponse>

    /**
     * Call<Any?> declares no model for the reply, so the response body is left untyped; setCabin
     * below does the same.
     */
    @POST(TRIP_SET_GUEST)
    @Headers(HAS_AUTHORIZATION)
    fun setGuest(@Path("tripId") tripId: String, @Query("guestId") guestId: String): Call<Any?>

    @POST(TRIP_SET_CABIN)
    @Headers(HAS_AUTHORIZATION)
    fun setCabin(@Path("tripId") tripId: String, @Query("cabin") cabin: String): Call<Any?>

    @GET(DININGMENU_RESTAURANTS)
    @Headers(HAS_AUTHORIZATION)
    fun getRestaurants(@Query("id") id: String): Call<List<ShipRestaurant>?>

    /**
     * Although this is a POST, id and date go in the query string and no body is sent.
     */
    @POST(DININGMENU_FOODMENUS)
    @Headers(HAS_AUTHORIZATION)
    fun getFoodMenus(@Query("id") id: String, @Query("date") date: String): Call<List<DiningMenu>?>

    /**
     * rId fills {rid} and id fills {id}, for example "diningmenu/R1/foodmenu/M2", and the body
     * comes back unparsed as a ResponseBody.
     */
    @GET(DININGMENU_FOODMENU)
    @Headers(HAS_AUTHORIZATION)
    fun getFoodMenu(@Path("rid") rId: String, @Path("id") id: String): Call<ResponseBody?>

    /**
     * For example, tripId "T1", poi "P2" and day 3 produce "weather/get?tid=T1&poi=P2&day=3".
     */
    @GET(WEATHER_GET)
    @Headers(HAS_AUTHORIZATION)
    fun getWeather(@Query("tid") tripId: String, @Query("poi") poi: String, @Query("day") day: Int): Call<Weather>

    /**
     * Shares its path with getActivities, but narrows the list by poiId and day, while
     * getActivities sends only tripId.
     */
    @GET(ACTIVITY_LIST)
    @Headers(HAS_AUTHORIZATION)
    fun getActivitiesPoi(@Query("tripId") tripId: String, @Query("poiId") poiId: String, @Query("day") day: Int): Call<List<TripActivity>>

    @GET(ACTIVITY_LIST)
    @Headers(HAS_AUTHORIZATION)
    fun getActivities(@Query("tripId") tripId: String): Call<List<TripActivity>>

    @POST(LEADGEN_OFFER_SENDEMAIL)
    @Headers(HAS_AUTHORIZATION)
    fun sendOfferEmail(@Query("OfferId") id: String, @Query("TripId") tripId: String): Call<SendOfferEmailResponse>

    @GET(LEADGEN_OFFERS)
    @Headers(HAS_AUTHORIZATION)
    fun getOffers(@Query("tripId") tripId: String): Call<OfferListResponse>

    @GET(LEADGEN_OFFER_ATTACHMENT)
    @Headers(HAS_AUTHORIZATION)
    fun getOfferAttachment(@Path("id") id: String): Call<ResponseBody>

    /**
     * The poiKey argument is sent under the query name id.
     */
    @GET(POI_MAPS)
    @Headers(HAS_AUTHORIZATION)
    fun getPOIMaps(@Query("id") poiKey: String): Call<ArrayList<POIMapResult>>

    @GET(SURVEY)
    @Headers(HAS_AUTHORIZATION)
    fun getSurvey(@Path("id") id: String, @Query("tripId") tripId: String): Call<SurveyResponse>

    /**
     * The configured converter serializes the whole request object into the POST body, and
     * submitActivitySelections works the same way.
     */
    @POST(SURVEY_SUBMIT)
    @Headers(HAS_AUTHORIZATION)
    fun submitSurvey(@Body surveySubmitRequest: SurveySubmitRequest): Call<SurveySubmitResponse>

    @GET(SURVEY_STATUS)
    @Headers(HAS_AUTHORIZATION)
    fun getSurveyStatus(@Path("id") id: String, @Query("tripId") tripId: String): Call<SurveyStatusResponse>

    @POST(ACTIVITY_REGISTER)
    @Headers(HAS_AUTHORIZATION)
    fun submitActivitySelections(@Body activitySubmitRequest: ActivitySelectionSubmitRequest): Call<ActivitySelectionSubmitResponse>

    @GET(ACTIVITY_PAYMENT_STATUS)
    @Headers(HAS_AUTHORIZATION)
    fun getActivityPaymentStatus(@Query("tripId") tripId: String): Call<ActivitySelectionsPaymentStatus>

    @GET(ACTIVITY_STATUS)
    @Headers(HAS_AUTHORIZATION)
    fun getActivityStatus(@Query("tripId") tripId: String): Call<ActivitySelectionsStatus>

    @GET(ACTIVITY_REGISTRATIONS)
    @Headers(HAS_AUTHORIZATION)
    fun getActivityRegistrations(@Query("tripId") tripId: String): Call<List<ActivityRegistrationsResponse>>

    /**
     * Returns the same WaiverStatus model as getWaiverStatus, keyed here by trip, activity, point
     * of interest, date and guest.
     */
    @GET(ACTIVITY_ACCEPTEDSTATUS)
    @Headers(HAS_AUTHORIZATION)
    fun activityAcceptedStatus(@Query("tripId") tripId: String, @Query("activityKey") activityKey: Int,
                               @Query("poiId") poiId: String, @Query("date") date: String, @Query("guestId") guestId: String): Call<WaiverStatus>

    /**
     * Annotation arguments accept only compile-time constants, so these strings must be const.
     * Being private, they are visible only inside this interface.
     */
    companion object {
        // Written in the "Name: value" form that @Headers expects, it adds a header named
        // Has-Authentication with the value true to every method that lists it.
        private const val HAS_AUTHORIZATION = "Has-Authentication: true"

        // Each {name} placeholder must match a @Path annotation on the methods that use it, or
        // Retrofit rejects the method when it builds it.
        private const val TRIP_INFOS = "trip/{tripId}/tripinfos"
        private const val TRIP_INFO = "trip/{tripId}/tripinfo/{id}"
        private const val TRIP_PLANNERS = "trip/{tripId}/dayplanners"
        private const val TRIP_DAILY_CRUISER = "trip/{tripId}/dayplanner/{dailyId}"
        private const val GUEST_EDOCS_LIST = "guestdocument/list/{tid}"
        private const val GUEST_EDOC = "guestdocument/{tid}/{id}"
        private const val MESSAGE_ID = "message/{id}"
        private const val TRIP_BOOKING = "trip/{tripId}/booking"
        private const val TRIP_REGISTER_BOOKING = "trip/registerbooking"
        private const val WAIVER_LIST = "waiver/list"
        private const val WAIVER_GET = "waiver/{type}"
        private const val WAIVER_STATUS = "waiver/{id}"
        private const val WAIVER_ACCEPTED = "waiver/accepted"
        private const val TRIP_SET_GUEST = "trip/{tripId}/setguest"
        private const val TRIP_SET_CABIN = "trip/{tripId}/setcabin"
        private const val DININGMENU_RESTAURANTS = "diningmenu/restaurants"
        private const val DININGMENU_FOODMENUS = "diningmenu/foodmenus"
        private const val DININGMENU_FOODMENU = "diningmenu/{rid}/foodmenu/{id}"
        private const val WEATHER_GET = "weather/get"
        private const val ACTIVITY_LIST = "activity/list"
        private const val LEADGEN_OFFER_SENDEMAIL = "leadgen/offer/sendofferemail"
        private const val LEADGEN_OFFERS = "leadgen/offers"
        private const val LEADGEN_OFFER_ATTACHMENT = "leadgen/offer/attachment/{id}"
        private const val POI_MAPS = "poi/maps"
        private const val SURVEY = "survey/{id}"
        private const val SURVEY_SUBMIT = "survey/submit"
        private const val SURVEY_STATUS = "survey/{id}/status"
        private const val ACTIVITY_REGISTER = "activity/register"
        private const val ACTIVITY_PAYMENT_STATUS = "activity/selectionstatus"
        private const val ACTIVITY_STATUS = "activity/registrationstatus"
        private const val ACTIVITY_REGISTRATIONS = "activity/registrations"
        private const val ACTIVITY_ACCEPTEDSTATUS = "activity/acceptedstatus"
    }
}
