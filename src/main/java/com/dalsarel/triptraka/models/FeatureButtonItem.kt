/*
 * Holds the settings of one trip feature and moves them between three forms: a JSON object from
 * the server, a Parcel, and the primary constructor's argument list. The JSON constructor sets
 * tripId and key from its arguments. It sets every other field except id and dont_show from the
 * object, through the companion's string, boolean and int helpers, which turn a missing key or a
 * JSON null into null. writeToParcel and the Parcel constructor walk the same field order, which
 * must stay in step with the primary constructor's parameter order. isActive is computed from
 * active and is not stored.
 */
package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * One feature of a trip, e.g. "Surveys" or "TripInfo", from the trip's Features reply. The
 * constructor parameters follow the columns of FeatureButtonData.TABLE_NAME in order, because rows
 * are read back through classParser.
 */
class FeatureButtonItem(
    var id: Int? = null,
    var tripId: String? = null,
    var key: String? = null,
    var title: String? = null,
    var enabled: Boolean? = null,
    var active: Boolean? = null,
    var url: String? = null,
    var onErrorMessage: String? = null,
    var onErrorTitle: String? = null,
    var onInactiveMessage: String? = null,
    var onInactiveTitle: String? = null,
    var onShowMessage: String? = null,
    var onCompletedMessage: String? = null,
    var dont_show: Boolean? = false,
    var surveyId: String? = null,
    var activeStartUtc: String? = null,
    var activeEndtUtc: String? = null,
    var menuItemHome: Boolean? = null,
    var menuItemSlide: Boolean? = null,
    var onMessageContinue: Boolean? = null,
    var notify: Boolean? = null,
    var notifyRepeatLimit: Int? = null,
    var onPreMessage: String? = null,
    var onPreTitle: String? = null,
    var onPostMessage: String? = null,
    var onPostTitle: String? = null,
    var inBrowser: Boolean? = null,
    var cruiseUrl: String? = null,
    var regionUrl: String? = null,
    var cruiseTabText: String? = null,
    var regionTabText: String? = null,
    var notifyRepeatMinutes: Int? = null,
    var onNotificationMessage: String? = null,
    var onNotificationTitle: String? = null,
    var offlineMessage: String? = null,
    var onNotSubmittedMessage: String? = null,
    var onNotSubmittedTitle: String? = null,
    var retentionMinutes: Int? = null,
    var offlineOpenMessage: String? = null,
    var offlineSubmitMessage: String? = null,
    var lostMessage: String? = null,
    var unsavedChangesMessage: String? = null,
    var surveyVersion: Int? = null,
    var activityAlertEnabled: Boolean? = null,
    var activityAlertMessage: String? = null,
    var onlineCheckinValidationCompleted: Boolean? = null,
    var onlineCheckinUrl: String? = null,
    var onlineCheckinMessage: String? = null,
    var onlineCheckinMessagePost: String? = null,
    var tripInfoCheckInterval: Int? = null,
    var tripInfoDateCheck: Int? = null,
    var notificationMessage: String? = null,
    var referralEmailSentMessage: String? = null,
    var travelAdvisorMessage: String? = null,
    var groupAlbumEnabled: Boolean? = null,
    var sharedAlbumMessage: String? = null
) : Parcelable {

    /**
     * The active flag as a plain Boolean; an unknown flag counts as inactive.
     */
    val isActive: Boolean
        get() = active == true

    /**
     * Reads the feature from its object in the Features reply. Absent keys stay null; a null
     * object gives an item with only key and tripId set.
     */
    constructor(jsonObject: JSONObject?, key: String, tripId: String?) : this(tripId = tripId, key = key) {
        // With a null object the item keeps only key and tripId, and every other field stays at
        // its default: null, except dont_show, which is false.
        if (jsonObject != null) {
            // A present value that is not text is turned into text, e.g. a number 5 becomes "5",
            // so a string field is only null when the key is absent or JSON null.
            title = string(jsonObject, "Title")
            // enabled and active are read separately; isActive looks only at active, so an item
            // can count as active while enabled is false or null.
            enabled = boolean(jsonObject, "Enabled")
            active = boolean(jsonObject, "Active")
            url = string(jsonObject, "Url")
            onErrorMessage = string(jsonObject, "OnErrorMessage")
            onErrorTitle = string(jsonObject, "OnErrorTitle")
            onInactiveMessage = string(jsonObject, "OnInactiveMessage")
            onInactiveTitle = string(jsonObject, "OnInactiveTitle")
            onShowMessage = string(jsonObject, "OnShowMessage")
            onCompletedMessage = string(jsonObject, "OnCompletedMessage")
            surveyId = string(jsonObject, "SurveyId")
            activeStartUtc = string(jsonObject, "ActiveStartUtc")
            // The property's spelling differs from the key; the value comes from ActiveEndUtc.
            activeEndtUtc = string(jsonObject, "ActiveEndUtc")
            menuItemHome = boolean(jsonObject, "MenuItemHome")
            menuItemSlide = boolean(jsonObject, "MenuItemSlide")
            onMessageContinue = boolean(jsonObject, "OnMessageContinue")
            notify = boolean(jsonObject, "Notify")
            // A key set to a non-numeric value ends up 0 rather than null, so 0 here can mean
            // either a real 0 or an unreadable value.
            notifyRepeatLimit = int(jsonObject, "NotifyRepeatLimit")
            onPreMessage = string(jsonObject, "OnPreMessage")
            onPreTitle = string(jsonObject, "OnPreTitle")
            onPostMessage = string(jsonObject, "OnPostMessage")
            onPostTitle = string(jsonObject, "OnPostTitle")
            inBrowser = boolean(jsonObject, "InBrowser")
            cruiseUrl = string(jsonObject, "CruiseUrl")
            regionUrl = string(jsonObject, "RegionUrl")
            cruiseTabText = string(jsonObject, "CruiseTabText")
            regionTabText = string(jsonObject, "RegionTabText")
            notifyRepeatMinutes = int(jsonObject, "NotifyRepeatMinutes")
            onNotificationMessage = string(jsonObject, "OnNotificationMessage")
            onNotificationTitle = string(jsonObject, "OnNotificationTitle")
            offlineMessage = string(jsonObject, "OfflineMessage")
            onNotSubmittedMessage = string(jsonObject, "OnNotSubmittedMessage")
            onNotSubmittedTitle = string(jsonObject, "OnNotSubmittedTitle")
            retentionMinutes = int(jsonObject, "RetentionMinutes")
            offlineOpenMessage = string(jsonObject, "OfflineOpenMessage")
            offlineSubmitMessage = string(jsonObject, "OfflineSubmitMessage")
            lostMessage = string(jsonObject, "LostMessage")
            unsavedChangesMessage = string(jsonObject, "UnsavedChangesMessage")
            surveyVersion = int(jsonObject, "SurveyVersion")
            activityAlertEnabled = boolean(jsonObject, "ActivityAlertEnabled")
            activityAlertMessage = string(jsonObject, "ActivityAlertMessage")
            onlineCheckinValidationCompleted = boolean(jsonObject, "OnlineCheckinValidationCompleted")
            onlineCheckinUrl = string(jsonObject, "OnlineCheckinUrl")
            onlineCheckinMessage = string(jsonObject, "OnlineCheckinMessage")
            onlineCheckinMessagePost = string(jsonObject, "OnlineCheckinMessagePost")
            tripInfoCheckInterval = int(jsonObject, "TripInfoCheckInterval")
            tripInfoDateCheck = int(jsonObject, "TripInfoDateCheck")
            notificationMessage = string(jsonObject, "NotificationMessage")
            referralEmailSentMessage = string(jsonObject, "ReferralEmailSentMessage")
            travelAdvisorMessage = string(jsonObject, "TravelAdvisorMessage")
            groupAlbumEnabled = boolean(jsonObject, "GroupAlbumEnabled")
            sharedAlbumMessage = string(jsonObject, "SharedAlbumMessage")
        }
    }

    /**
     * Fields must be read in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(null) as Int?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Boolean?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Boolean?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Int?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Boolean?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Int?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Int?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Int?,
        parcel.readValue(null) as Boolean?,
        parcel.readString(),
        parcel.readValue(null) as Boolean?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Int?,
        parcel.readValue(null) as Int?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Boolean?,
        parcel.readString()
    )

    // Writes every field in primary-constructor order, and the Parcel constructor reads them back
    // in that order. Adding, removing or reordering a field means changing all three lists
    // together, or every later field is read from the wrong slot.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Int and Boolean fields go through writeValue, which stores a type tag with the value, so
        // null comes back as null and readValue's result can be cast to Int? or Boolean?; a plain
        // writeInt would lose the null.
        dest.writeValue(id)
        // Strings use writeString, which keeps null on its own and is matched by readString on the
        // other side.
        dest.writeString(tripId)
        dest.writeString(key)
        dest.writeString(title)
        dest.writeValue(enabled)
        dest.writeValue(active)
        dest.writeString(url)
        dest.writeString(onErrorMessage)
        dest.writeString(onErrorTitle)
        dest.writeString(onInactiveMessage)
        dest.writeString(onInactiveTitle)
        dest.writeString(onShowMessage)
        dest.writeString(onCompletedMessage)
        // dont_show is never read from JSON, but a value set on the object is carried across the
        // parcel.
        dest.writeValue(dont_show)
        dest.writeString(surveyId)
        dest.writeString(activeStartUtc)
        dest.writeString(activeEndtUtc)
        dest.writeValue(menuItemHome)
        dest.writeValue(menuItemSlide)
        dest.writeValue(onMessageContinue)
        dest.writeValue(notify)
        dest.writeValue(notifyRepeatLimit)
        dest.writeString(onPreMessage)
        dest.writeString(onPreTitle)
        dest.writeString(onPostMessage)
        dest.writeString(onPostTitle)
        dest.writeValue(inBrowser)
        dest.writeString(cruiseUrl)
        dest.writeString(regionUrl)
        dest.writeString(cruiseTabText)
        dest.writeString(regionTabText)
        dest.writeValue(notifyRepeatMinutes)
        dest.writeString(onNotificationMessage)
        dest.writeString(onNotificationTitle)
        dest.writeString(offlineMessage)
        dest.writeString(onNotSubmittedMessage)
        dest.writeString(onNotSubmittedTitle)
        dest.writeValue(retentionMinutes)
        dest.writeString(offlineOpenMessage)
        dest.writeString(offlineSubmitMessage)
        dest.writeString(lostMessage)
        dest.writeString(unsavedChangesMessage)
        dest.writeValue(surveyVersion)
        dest.writeValue(activityAlertEnabled)
        dest.writeString(activityAlertMessage)
        dest.writeValue(onlineCheckinValidationCompleted)
        dest.writeString(onlineCheckinUrl)
        dest.writeString(onlineCheckinMessage)
        dest.writeString(onlineCheckinMessagePost)
        dest.writeValue(tripInfoCheckInterval)
        dest.writeValue(tripInfoDateCheck)
        dest.writeString(notificationMessage)
        dest.writeString(referralEmailSentMessage)
        dest.writeString(travelAdvisorMessage)
        dest.writeValue(groupAlbumEnabled)
        // Last field; the Parcel constructor's final readString must stay paired with it.
        dest.writeString(sharedAlbumMessage)
    }

    // No field holds a file descriptor, so no content flags are reported.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR gives the class the static CREATOR field through which Android
    // finds the Parcelable.Creator; the private JSON readers used by the JSON constructor live
    // here as well.
    companion object CREATOR : Parcelable.Creator<FeatureButtonItem> {
        /**
         * isNull is true both when the key is absent and when it maps to JSON null, so the two
         * cases are not told apart; otherwise optString gives the value as text.
         */
        private fun string(json: JSONObject, key: String): String? =
            if (json.isNull(key)) null else json.optString(key)

        /**
         * Only a real boolean or the text "true" or "false" in any letter case gives that value;
         * any other present value, such as "yes" or 1, gives false.
         */
        private fun boolean(json: JSONObject, key: String): Boolean? =
            if (json.isNull(key)) null else json.optBoolean(key)

        /**
         * A number is narrowed to Int and a numeric string is parsed, e.g. 2.9 gives 2 and "15"
         * gives 15; anything else present gives 0.
         */
        private fun int(json: JSONObject, key: String): Int? =
            if (json.isNull(key)) null else json.optInt(key)

        /**
         * Called by the platform when an item is unparcelled; delegates to the Parcel constructor.
         */
        override fun createFromParcel(parcel: Parcel): FeatureButtonItem {
            return FeatureButtonItem(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null, for the platform to fill.
         */
        override fun newArray(size: Int): Array<FeatureButtonItem?> {
            return arrayOfNulls(size)
        }
    }
}
