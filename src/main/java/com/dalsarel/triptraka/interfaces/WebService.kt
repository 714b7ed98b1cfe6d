/*
 * Declares the app's HTTP API as a Retrofit interface. Each method maps to one relative path from
 * the companion constants, and Retrofit turns its annotated parameters into path segments, query
 * parameters, form fields or multipart parts. Every method returns a Call, which does nothing
 * until it is executed or enqueued and can run only once, so a retry needs a clone. Most endpoints
 * carry the HAS_AUTHORIZATION header. Login, registration, forgot password, the startup and
 * account-deletion messages, the features, about, FAQ and operator lists, and ping do not. Photos
 * go up either as one multipart request or as a postChunkStart call followed by per-chunk
 * postChunk calls.
 */
package com.dalsarel.triptraka.interfaces

import com.dalsarel.triptraka.models.AccountDeleteResponse
import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.AddCruiseResponse
import com.dalsarel.triptraka.models.AddPhotoResponse
import com.dalsarel.triptraka.models.CruiseLine
import com.dalsarel.triptraka.models.CruiseShip
import com.dalsarel.triptraka.models.DepartureDate
import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.models.EmailTemplate
import com.dalsarel.triptraka.models.FaqsData
import com.dalsarel.triptraka.models.FeaturesContent
import com.dalsarel.triptraka.models.MessageAccountDeletionResponse
import com.dalsarel.triptraka.models.NotificationRegisterResponse
import com.dalsarel.triptraka.models.Notifications
import com.dalsarel.triptraka.models.PostChunkResponse
import com.dalsarel.triptraka.models.PostChunkStartResponse
import com.dalsarel.triptraka.models.ProfileUpdateResponse
import com.dalsarel.triptraka.models.StartupResponse
import com.dalsarel.triptraka.models.SuccessResult
import com.dalsarel.triptraka.models.TokenLogin
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripStatus
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.models.TripUpdateSyncStatus

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations, so every method must keep
 * exactly one HTTP method annotation and every parameter exactly one parameter annotation.
 */
interface WebService {

    /**
     * Posts to trip/{tripId}/register with no form or multipart body. tripId is URL-encoded into
     * the path and includeMap is sent as the query text true or false, e.g. addTrip("42", true)
     * requests trip/42/register?includeMap=true.
     */
    @Headers(HAS_AUTHORIZATION)
    @POST(TRIP_ADD)
    fun addTrip(@Path("tripId") tripId: String, @Query("includeMap") includeMap: Boolean): Call<AddCruiseResponse>

    /**
     * Call<Any> leaves the response shape to the converter, so callers get an untyped value and
     * must inspect it themselves.
     */
    @Headers(HAS_AUTHORIZATION)
    @POST(TRIP_CONFIRM)
    fun confirmTrip(@Path("tripId") tripId: String): Call<Any>

    /**
     * Deregistration is a POST to trip/{tripId}/deregister, not an HTTP DELETE.
     */
    @Headers(HAS_AUTHORIZATION)
    @POST(TRIP_DELETE)
    fun deleteTrip(@Path("tripId") tripId: String): Call<Any>

    /**
     * getTripLocation and getTripLocations differ only in the singular or plural path segment, and
     * both return untyped bodies.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(TRIP_GET_LOCATION)
    fun getTripLocation(@Path("tripId") tripId: String): Call<Any>

    @Headers(HAS_AUTHORIZATION)
    @GET(TRIP_GET_LOCATIONS)
    fun getTripLocations(@Path("tripId") tripId: String): Call<Any>

    /**
     * Takes the same includeMap query as addTrip, but as a GET on trip/{tripId} whose body is
     * parsed into a Trip.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(TRIP_GET)
    fun getTrip(@Path("tripId") tripId: String, @Query("includeMap") includeMap: Boolean): Call<Trip>

    /**
     * GET on trip/{tripId}/status, parsed into TripStatus.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(TRIP_STATUS)
    fun getTripSTatus(@Path("tripId") tripId: String): Call<TripStatus>

    @Headers(HAS_AUTHORIZATION)
    @GET(TRIP_GET_FEATURES)
    fun getTripFeatures(@Path("tripId") tripId: String): Call<Any>

    /**
     * Takes no parameters and reads the trip list from Trip/Registered as List<Trip>.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(TRIP_REGISTERED)
    fun getTrips(): Call<List<Trip>>

    /**
     * The filter is the gpsId query on trip/List, e.g. getDepartureDates("7") requests
     * trip/List?gpsId=7.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(TRIP_GET_LIST)
    fun getDepartureDates(@Query("gpsId") gpsId: String): Call<List<DepartureDate>>

    /**
     * getFeatures, getAbout and getFaqs send no HAS_AUTHORIZATION header.
     */
    @GET(FEAT_GET_FEATURES)
    fun getFeatures(): Call<FeaturesContent>

    @GET(FEAT_GET_ABOUT)
    fun getAbout(): Call<String>

    /**
     * format is passed through unchanged as a query value, e.g. questionanswers?format=x.
     */
    @GET(FEAT_GET_FAQS)
    fun getFaqs(@Query("format") format: String): Call<FaqsData>

    /**
     * Fetches the operator list from operator/list without the authentication header, unlike the
     * ship list below.
     */
    @GET(OPERATOR_CRUISE)
    fun getCruiseList(): Call<List<CruiseLine>>

    /**
     * Ships come from GPSDevice/List, filtered by the operatorId query value.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(GPSDEVICE_LIST)
    fun getShipList(@Query("operatorId") operatorId: String): Call<List<CruiseShip>>

    @Headers(HAS_AUTHORIZATION)
    @GET(SOCIAL_EMAILS)
    fun getSocialEmails(): Call<List<EmailRecipient>>

    /**
     * Sends a single form field named email.
     */
    @Headers(HAS_AUTHORIZATION)
    @FormUrlEncoded
    @POST(SOCIAL_EMAIL_ADD)
    fun addEmail(@Field("email") email: String): Call<Any>

    /**
     * Uses a real HTTP DELETE on SocialEmail/{id}/Delete, with no body.
     */
    @Headers(HAS_AUTHORIZATION)
    @DELETE(SOCIAL_EMAIL_DELETE)
    fun deleteEmail(@Path("id") id: String): Call<Any>

    /**
     * Form field names are sent exactly as written. This call sends lower-case platform and
     * access_token, while appLogin sends Platform. Both post to Account/Login and parse a
     * TokenLogin.
     */
    @FormUrlEncoded
    @POST(ACC_LOGIN)
    fun fbLogin(@Field("platform") platform: String,
                @Field("access_token") access_token: String,
                @Field("AddToExistingAccount") addToExisiting: Boolean): Call<TokenLogin>

    @FormUrlEncoded
    @POST(ACC_LOGIN)
    fun appLogin(@Field("Platform") platform: String,
                 @Field("AddToExistingAccount") addToExisiting: Boolean,
                 @Field("Username") username: String,
                 @Field("Password") password: String): Call<TokenLogin>

    /**
     * Posts to Account/Register with the same Platform, AddToExistingAccount, Username and
     * Password fields as appLogin, plus FirstName and LastName.
     */
    @FormUrlEncoded
    @POST(ACC_REGISTER)
    fun createAccount(@Field("Platform") platform: String,
                      @Field("AddToExistingAccount") addToExisiting: Boolean,
                      @Field("Username") username: String,
                      @Field("Password") password: String,
                      @Field("FirstName") firstname: String,
                      @Field("LastName") lastname: String): Call<TokenLogin>

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = ACC_DELETE, hasBody = true)
    @Headers(HAS_AUTHORIZATION)
    fun accountDelete(@Field("Permanent") permanent: Boolean,
                      @Field("KeepMediaAssets") keepMediaAssets: Boolean,
                      @Field("Reason") reason: String,
                      @Field("Comment") comment: String,
                      @Field("Timestamp") timestamp: String,
                      @Field("Signature") signature: String): Call<AccountDeleteResponse>

    /**
     * GET with no parameters and no authentication header.
     */
    @GET(ACC_FORGOT_PASSWORD)
    fun forgotPassword(): Call<Any>

    @Headers(HAS_AUTHORIZATION)
    @POST(ACC_RESEND_VERIFICATION)
    fun resendEmailVerification(): Call<Any>

    @Headers("Content-Type: application/x-www-form-urlencoded", HAS_AUTHORIZATION)
    @POST(ACC_PROFILE)
    @FormUrlEncoded
    fun accountProfile(@Field("Timestamp") timestamp: String,
                               @Field("Signature") signature: String): Call<AccountProfile>

    /**
     * Sends both the authentication header and the Access_Token and Proof form fields, and parses
     * a TokenLogin like the login calls.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded", HAS_AUTHORIZATION)
    @POST(ACC_REFRESH)
    @FormUrlEncoded
    fun accountRefresh(@Field("Access_Token") accessToken: String,
                       @Field("Proof") proof: String): Call<TokenLogin>

    /**
     * checkAccounts becomes the query text true or false on Account/Status.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(ACC_STATUS)
    fun accountStatus(@Query("checkAccounts") checkAccounts: Boolean): Call<AccountStatus>

    /**
     * Sends the single PoiAutoPostingEnabled form field as true or false.
     */
    @Headers(HAS_AUTHORIZATION)
    @FormUrlEncoded
    @POST(ACC_SETTINGS)
    fun updateAccountSettings(@Field("PoiAutoPostingEnabled") poiEnable: Boolean): Call<Any>

    /**
     * FirstName, LastName and Email go to Account/Profile/Update in one form body, alongside the
     * same Timestamp and Signature pair used by accountProfile.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded", HAS_AUTHORIZATION)
    @POST(ACC_PROFILE_UPDATE)
    @FormUrlEncoded
    fun accountProfileUpdate(@Field("FirstName") firstname: String,
                             @Field("LastName") lastname: String,
                             @Field("Email") email: String,
                             @Field("Timestamp") timestamp: String,
                             @Field("Signature") signature: String): Call<ProfileUpdateResponse>

    /**
     * Unauthenticated GET passing os, osVersion and device as query values.
     */
    @GET(MESSAGE_STARTUP)
    fun messageStartup(@Query("os") os: String,
                       @Query("osVersion") osVersion: String,
                       @Query("device") device: String): Call<StartupResponse>

    @GET(MESSAGE_ACCOUNTDELETION)
    fun messageAccountDeletion(): Call<MessageAccountDeletionResponse>

    /**
     * Call<Void> discards any response body, so callers learn only the HTTP status. read is sent
     * as a query value on a bodyless POST.
     */
    @Headers(HAS_AUTHORIZATION)
    @POST(ACC_TERMS_READ)
    fun readterms(@Query("read") read: Boolean): Call<Void>

    /**
     * all is a free string while archived is a Boolean, and both are sent as query values.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(NOTIF_LIST)
    fun notificationList(@Query("all") all: String, @Query("archived") archived: Boolean): Call<Notifications>

    /**
     * The Kotlin parameter token is sent under the form field name Handle.
     */
    @FormUrlEncoded
    @Headers(HAS_AUTHORIZATION)
    @POST(NOTIF_REGISTER)
    fun notificationRegister(@Field("Platform") platform: String,
                             @Field("Handle") token: String): Call<NotificationRegisterResponse>

    /**
     * Bodyless POST that passes the notification id as a query value rather than a path segment.
     */
    @Headers(HAS_AUTHORIZATION)
    @POST(NOTIF_UPDATE)
    fun notificationUpdate(@Query("id") id: String): Call<NotificationRegisterResponse>

    /**
     * Two overloads share notifications/viewed. This one omits acknowledged, and Kotlin picks the
     * overload by argument count.
     */
    @Headers(HAS_AUTHORIZATION)
    @POST(NOTIF_VIEWED)
    fun notificationViewed(@Query("id") id: String, @Query("registrationId") registrationId: String): Call<Any>

    /**
     * Archives with an authenticated POST that takes no parameters at all.
     */
    @Headers(HAS_AUTHORIZATION)
    @POST(NOTIF_ARCHIVED)
    fun notificationArchive(): Call<Any>

    /**
     * Adds the acknowledged query between id and registrationId. Retrofit appends query parameters
     * in parameter order, so the URL reads id, acknowledged, registrationId.
     */
    @Headers(HAS_AUTHORIZATION)
    @POST(NOTIF_VIEWED)
    fun notificationViewed(@Query("id") id: String,
                           @Query("acknowledged") acknowledged: Boolean,
                           @Query("registrationId") registrationId: String): Call<Any>

    /**
     * Returns bare integer ids, unlike the other trip-update reads, which return TripUpdate
     * objects.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(TRIPUPDATE_DELETED)
    fun getTripUpdateDeleted(@Query("tripId") tripId: String): Call<List<Int>>

    /**
     * Lists trip updates through the tripId query on tripupdate/list.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(TRIPUPDATE_PHOTOS)
    fun getTripPhotos(@Query("tripId") tripId: String): Call<List<TripUpdate>>

    /**
     * The Int photoId is converted to text for the {id} segment, e.g. 15 gives tripupdate/15.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(TRIPUPDATE_GET)
    fun getTripUpdate(@Path("id") photoId: Int): Call<TripUpdate>

    /**
     * syncId is sent under the query name id, not syncId.
     */
    @Headers(HAS_AUTHORIZATION)
    @GET(TRIPUPDATE_SYNCSTATUS)
    fun getTripUpdateSyncStatus(@Query("id") syncId: String): Call<TripUpdateSyncStatus>

    /**
     * Sends TripId, Log and SyncId as form fields. The whole log travels as one form value, and
     * URL encoding escapes its special characters, which enlarges the body.
     */
    @Headers(HAS_AUTHORIZATION)
    @FormUrlEncoded
    @POST(FEEDBACK_LOG)
    fun feedbackLog(@Field("TripId") tripId: String,
                    @Field("Log") log: String,
                    @Field("SyncId") syncId: String): Call<SuccessResult>

    /**
     * Type and Rating are Int fields sent as decimal text, and Auto and AllowDiagnosticLogs are
     * sent as true or false.
     */
    @Headers(HAS_AUTHORIZATION)
    @FormUrlEncoded
    @POST(FEEDBACK_SUBMIT)
    fun feedbackSubmit(@Field("TripId") tripId: String,
                       @Field("Feedback") feedback: String,
                       @Field("Type") type: Int,
                       @Field("Rating") rating: Int,
                       @Field("Auto") auto: Boolean,
                       @Field("AllowDiagnosticLogs") allowDiagnostic: Boolean): Call<SuccessResult>

    @Headers(HAS_AUTHORIZATION)
    @HTTP(method = "DELETE", path = TRIPUPDATE_DELETE, hasBody = true)
    @FormUrlEncoded
    fun deleteTripUpdate(@Path("id") id: String,
                         @Field("Timestamp") timestamp: String,
                         @Field("Signature") signature: String): Call<Any>

    /**
     * Posts to tripupdate/{id}/edit. Compared with editTripUpdatePlatform, it adds
     * AllowCompanyMarketing and AllowGroupAlbum and has no Platforms field.
     */
    @Headers(HAS_AUTHORIZATION)
    @FormUrlEncoded
    @POST(TRIPUPDATE_EDIT)
    fun editTripUpdate(@Path("id") id: String,
                       @Field("Timestamp") timestamp: String,
                       @Field("Signature") signature: String,
                       @Field("Message") message: String,
                       @Field("Visible") visible: Boolean,
                       @Field("AllowCompanyMarketing") allowCompanyMarketing: Boolean,
                       @Field("AllowGroupAlbum") allowGroupAlbum: Boolean,
                       @Field("ShortMessage") shortMessage: String,
                       @Field("EmailIds") emailIds: String): Call<Any>

    /**
     * Uses the same path as editTripUpdate, replacing the two Allow fields with a Platforms field.
     */
    @Headers(HAS_AUTHORIZATION)
    @FormUrlEncoded
    @POST(TRIPUPDATE_EDIT)
    fun editTripUpdatePlatform(@Path("id") id: String,
                               @Field("Timestamp") timestamp: String,
                               @Field("Signature") signature: String,
                               @Field("Message") message: String,
                               @Field("Visible") visible: Boolean,
                               @Field("ShortMessage") shortMessage: String,
                               @Field("EmailIds") emailIds: String,
                               @Field("Platforms") platforms: String): Call<Any>

    /**
     * Sends the image metadata in one form body. Platforms and ImageExif are nullable, and
     * Retrofit leaves a null form field out of the body entirely rather than sending an empty
     * value. Lat and Lon travel as strings, so their number formatting is whatever the caller
     * supplies.
     */
    @Headers(HAS_AUTHORIZATION)
    @FormUrlEncoded
    @POST(TRIPUPDATE_POSTCHUNKSTART)
    fun postChunkStart(@Field("TripId") tripId: String,
                       @Field("ImageHashMD5") imageHasMD5: String,
                       @Field("Message") message: String,
                       @Field("ImageContentType") imageContentType: String,
                       @Field("Timestamp") timestamp: String,
                       @Field("ImageTimestamp") imageTimestamp: String,
                       @Field("Signature") signature: String,
                       @Field("IsCollage") isCollage: Boolean,
                       @Field("EmailIds") emailIds: String,
                       @Field("Lat") latitude: String,
                       @Field("Lon") longitude: String,
                       @Field("AllowCompanyMarketing") allowMarketing: Boolean,
                       @Field("AllowGroupAlbum") allowGroupAlbum: Boolean,
                       @Field("AllowShareLink") allowShareLink: Boolean,
                       @Field("Visible") visible: Boolean,
                       @Field("SyncId") syncId: String,
                       @Field("Platforms") platforms: String?,
                       @Field("ImageExif") imageExif: String?): Call<PostChunkStartResponse>


    /**
     * Each named part is its own RequestBody built by the caller. The unnamed file part must be a
     * MultipartBody.Part, because Retrofit forbids a name on that type and takes the part name and
     * filename from the part itself. ChunkIndex and TotalChunks place this piece within the
     * upload, and ChunkHashMD5 describes this piece alone.
     */
    @Headers(HAS_AUTHORIZATION)
    @Multipart
    @POST(TRIPUPDATE_POSTCHUNK)
    fun postChunk(@Part("Id") id: RequestBody, @Part("ChunkIndex") chunkIndex: RequestBody,
                  @Part("TotalChunks") totalChunks: RequestBody, @Part("ChunkHashMD5") chunkHashMD5: RequestBody,
                  @Part("Timestamp") timestamp: RequestBody, @Part("Signature") signature: RequestBody,
                  @Part file: MultipartBody.Part): Call<PostChunkResponse>

    /**
     * Single-request upload to tripupdate/post. addPhotoWithExif and sharePhoto hit the same path
     * with slightly different part sets.
     */
    @Headers(HAS_AUTHORIZATION)
    @Multipart
    @POST(TRIPUPDATE_POST)
    fun addPhoto(@Part("TripId") tripId: RequestBody, @Part("Message") message: RequestBody, @Part("EmailIds") emails: RequestBody,
                 @Part("Timestamp") timestamp: RequestBody, @Part("Lat") latitude: RequestBody, @Part("Lon") longitude: RequestBody,
                 @Part("AllowCompanyMarketing") allowMarketing: RequestBody, @Part("AllowShareLink") allowShareLink: RequestBody,
                 @Part("Signature") signature: RequestBody, @Part("IsCollage") isCollage: RequestBody, @Part file: MultipartBody.Part): Call<AddPhotoResponse>

    /**
     * Identical to addPhoto except for the extra ImageTimestamp part placed after Timestamp.
     */
    @Headers(HAS_AUTHORIZATION)
    @Multipart
    @POST(TRIPUPDATE_POST)
    fun addPhotoWithExif(@Part("TripId") tripId: RequestBody, @Part("Message") message: RequestBody, @Part("EmailIds") emails: RequestBody,
                         @Part("Timestamp") timestamp: RequestBody, @Part("ImageTimestamp") imageTimestamp: RequestBody, @Part("Lat") latitude: RequestBody,
                         @Part("Lon") longitude: RequestBody, @Part("AllowCompanyMarketing") allowMarketing: RequestBody, @Part("AllowShareLink") allowShareLink: RequestBody,
                         @Part("Signature") signature: RequestBody, @Part("IsCollage") isCollage: RequestBody, @Part file: MultipartBody.Part): Call<AddPhotoResponse>


    /**
     * Same parts as addPhoto, except that a Platforms part takes the place of IsCollage.
     */
    @Headers(HAS_AUTHORIZATION)
    @Multipart
    @POST(TRIPUPDATE_POST)
    fun sharePhoto(@Part("TripId") tripId: RequestBody, @Part("Message") message: RequestBody, @Part("EmailIds") emails: RequestBody,
                   @Part("Timestamp") timestamp: RequestBody, @Part("Lat") latitude: RequestBody, @Part("Lon") longitude: RequestBody,
                   @Part("AllowCompanyMarketing") allowMarketing: RequestBody, @Part("AllowShareLink") allowShareLink: RequestBody,
                   @Part("Signature") signature: RequestBody, @Part("Platforms") platforms: RequestBody, @Part file: MultipartBody.Part): Call<AddPhotoResponse>

    /**
     * getEmailTemplate and getEmailTemplateStatus both parse an EmailTemplate, from
     * emailtemplate/{id} and from its /status subpath.
     */
    @GET(EMAIL_TEMPLATTE)
    @Headers(HAS_AUTHORIZATION)
    fun getEmailTemplate(@Path("id") id: String) : Call<EmailTemplate>

    @GET(EMAIL_TEMPLATE_STATUS)
    @Headers(HAS_AUTHORIZATION)
    fun getEmailTemplateStatus(@Path("id") id: String) : Call<EmailTemplate>

    /**
     * Unauthenticated GET of ping.html with the rnd query. A different rnd on each call gives each
     * request a different URL.
     */
    @GET(PING)
    fun ping(@Query("rnd") rnd: String): Call<String>

    /**
     * Annotation arguments must be compile-time constants, so these are const val, and private
     * still lets this interface's own annotations use them. The paths have no leading slash, so
     * they resolve relative to the base URL's path instead of replacing it.
     */
    companion object {
        // Header line added to each request annotated with it. Retrofit splits it at the colon
        // into the name Has-Authentication and the value true.
        private const val HAS_AUTHORIZATION = "Has-Authentication: true"
        private const val TRIP_CONFIRM = "trip/{tripId}/confirm"
        private const val TRIP_DELETE = "trip/{tripId}/deregister"
        private const val TRIP_GET = "trip/{tripId}"
        private const val TRIP_STATUS = "trip/{tripId}/status"
        private const val TRIP_GET_FEATURES = "trip/{tripId}/Features"
        private const val TRIP_GET_LOCATION = "trip/{tripId}/location"
        private const val TRIP_GET_LOCATIONS = "trip/{tripId}/locations"
        private const val TRIP_ADD = "trip/{tripId}/register"
        private const val TRIP_REGISTERED = "Trip/Registered"
        private const val TRIP_GET_LIST = "trip/List"
        private const val FEAT_GET_FEATURES = "Features"
        private const val FEAT_GET_ABOUT = "About"
        private const val FEAT_GET_FAQS = "questionanswers"
        private const val EMAIL_TEMPLATTE = "emailtemplate/{id}"
        private const val EMAIL_TEMPLATE_STATUS = "emailtemplate/{id}/status"
        private const val PING = "ping.html"
        private const val OPERATOR_CRUISE = "operator/list"
        private const val GPSDEVICE_LIST = "GPSDevice/List"
        private const val SOCIAL_EMAIL_ADD = "SocialEmail/Add"
        private const val SOCIAL_EMAILS = "SocialEmail/List"
        private const val SOCIAL_EMAIL_DELETE = "SocialEmail/{id}/Delete"
        private const val ACC_LOGIN = "Account/Login"
        private const val ACC_REGISTER = "Account/Register"
        private const val ACC_DELETE = "Account/Delete"
        private const val ACC_FORGOT_PASSWORD = "Account/ForgotPassword"
        private const val ACC_RESEND_VERIFICATION = "Account/ResendEmailVerification"
        private const val ACC_REFRESH = "Account/Refresh"
        private const val ACC_PROFILE = "Account/Profile"
        private const val ACC_PROFILE_UPDATE = "Account/Profile/Update"
        private const val MESSAGE_STARTUP = "message/startup"
        private const val MESSAGE_ACCOUNTDELETION = "message/accountdeletion"
        private const val ACC_STATUS = "Account/Status"
        private const val ACC_TERMS_READ = "Account/TermsRead"
        private const val ACC_SETTINGS = "Account/Settings"
        private const val NOTIF_LIST = "notifications/list"
        private const val NOTIF_REGISTER = "notifications/register"
        private const val NOTIF_VIEWED = "notifications/viewed"
        private const val NOTIF_UPDATE = "notifications/update"
        private const val NOTIF_ARCHIVED = "notifications/archive"
        private const val TRIPUPDATE_POST = "tripupdate/post"
        private const val TRIPUPDATE_POSTCHUNK = "tripupdate/postchunk"
        private const val TRIPUPDATE_POSTCHUNKSTART = "tripupdate/postchunkstart"
        private const val TRIPUPDATE_PHOTOS = "tripupdate/list"
        private const val TRIPUPDATE_DELETED = "tripupdate/deleted"
        private const val TRIPUPDATE_GET = "tripupdate/{id}"
        private const val TRIPUPDATE_SYNCSTATUS = "tripupdate/syncstatus"
        private const val TRIPUPDATE_EDIT = "tripupdate/{id}/edit"
        private const val TRIPUPDATE_DELETE = "tripupdate/{id}/delete"
        private const val FEEDBACK_LOG = "Feedback/Log"
        private const val FEEDBACK_SUBMIT = "Feedback/Submit"
    }
}
