package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable
import com.dalsarel.triptraka.helpers.Utils
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.gson.annotations.SerializedName
import com.google.maps.android.clustering.ClusterItem
import org.json.JSONObject

/**
 * A photo posted to a trip. The constructor parameters follow the columns of TABLE_NAME in
 * order, because rows are read back through classParser; id is the server's photo id and autoId
 * the local row id.
 */
class TripUpdate(
    var autoId: Int? = null,
    @SerializedName("TripId")
    var tripId: String? = null,
    @SerializedName("Id")
    var id: Int? = null,
    @SerializedName("Message")
    var message: String? = null,
    @SerializedName("ShortMessage")
    var shortMessage: String? = null,
    @SerializedName("Image")
    var image: String? = null,
    var localImage: String? = null,
    @get:JvmName("getLowResImagePath")
    var lowResImage: String? = null,
    @SerializedName("ShareLink")
    var shareLink: String? = null,
    @SerializedName("Lat")
    var latitude: Double? = null,
    @SerializedName("Lon")
    var longitude: Double? = null,
    @SerializedName("Platforms")
    var platforms: String? = null,
    @SerializedName("Timestamp")
    var timestamp: String? = null,
    @SerializedName("ImageTimestamp")
    var imageTimestamp: String? = null,
    @SerializedName("SyncId")
    var syncId: String? = null,
    @SerializedName("Visible")
    var visible: Boolean? = null,
    @SerializedName("IsCollage")
    var isCollage: Boolean? = null,
    var syncStatus: Int = SyncStatus.DONE.ordinal,
    var flag: Int = Flag.NONE.ordinal,
    @SerializedName("EmailIds")
    var emails: String = "",
    @SerializedName("AllowShareLink")
    var allowShareLink: Boolean? = null,
    @SerializedName("AllowCompanyMarketing")
    var allowCompanyMarketing: Boolean? = null,
    var marketingflag: Int? = null,
    var uploadTryCount: Int = 0,
    var chunkRetryCount: Int = 0,
    chunkCurrentUploaded: String? = null,
    var totalChunk: Int = 0,
    @SerializedName("ImageExif")
    var imageExif: String? = null,
    @SerializedName("AllowGroupAlbum")
    var allowGroupAlbum: Boolean? = false,
    @SerializedName("IsOwnUpdate")
    var isOwnUpdate: Boolean? = null,
    @SerializedName("Reactions")
    var reactions: Int? = null,
    @SerializedName("IsReacted")
    var isReacted: Boolean? = null
) : ClusterItem, Parcelable {

    /**
     * Comma-separated indexes of the chunks already uploaded, e.g. "0,1,2"; empty before the first.
     */
    var chunkCurrentUploaded: String = chunkCurrentUploaded ?: ""

    /**
     * Upload progress as a fraction from 0 to 1. Not stored.
     */
    var progress: Double = 0.0

    /**
     * Set only for updates read from the previous app's storage by fromJson.
     */
    var unsent: Boolean? = null

    /**
     * The map marker showing this update, if any. Not stored or parcelled.
     */
    @Transient
    var marker: Marker? = null

    val dateTaken: String
        get() = imageTimestamp ?: ""

    val dateAdded: String
        get() = timestamp ?: ""

    /**
     * A new photo whose upload has not finished yet.
     */
    val isPendingUpload: Boolean
        get() = flag == Flag.UPLOAD.ordinal && syncStatus != SyncStatus.DONE.ordinal

    fun getLowResImage(): String? = lowResImage

    /**
     * The date the photo was taken, or else the date it was posted, e.g. "May 01, 2024".
     */
    fun readableDate(): String = Utils.getReadableDate(imageTimestamp ?: timestamp)

    /**
     * Fills this update from an update object kept by the previous app: the server's keys plus
     * its own "localImage" and "unsent".
     */
    fun fromJson(json: JSONObject): TripUpdate {
        id = if (json.has("Id")) json.optInt("Id") else null
        message = json.optString("Message")
        shortMessage = json.optString("ShortMessage")
        image = json.optString("Image")
        localImage = json.optString("localImage")
        latitude = json.optDouble("Lat", 0.0)
        longitude = json.optDouble("Lon", 0.0)
        timestamp = json.optString("Timestamp")
        imageTimestamp = if (json.isNull("ImageTimestamp")) null else json.optString("ImageTimestamp")
        visible = json.optBoolean("Visible")
        isCollage = json.optBoolean("IsCollage")
        emails = json.optString("EmailIds")
        allowShareLink = json.optBoolean("AllowShareLink")
        allowCompanyMarketing = json.optBoolean("AllowCompanyMarketing")
        allowGroupAlbum = json.optBoolean("AllowGroupAlbum")
        unsent = json.optBoolean("unsent")
        return this
    }

    override fun getPosition(): LatLng = LatLng(latitude ?: 0.0, longitude ?: 0.0)

    override fun getTitle(): String? = message

    override fun getSnippet(): String? = readableDate()

    /**
     * Fields must be read in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(null) as Int?,
        parcel.readString(),
        parcel.readValue(null) as Int?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Double?,
        parcel.readValue(null) as Double?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Boolean?,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Int?,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Int?,
        parcel.readValue(null) as Boolean?
    ) {
        progress = parcel.readDouble()
        unsent = parcel.readValue(null) as Boolean?
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(autoId)
        dest.writeString(tripId)
        dest.writeValue(id)
        dest.writeString(message)
        dest.writeString(shortMessage)
        dest.writeString(image)
        dest.writeString(localImage)
        dest.writeString(lowResImage)
        dest.writeString(shareLink)
        dest.writeValue(latitude)
        dest.writeValue(longitude)
        dest.writeString(platforms)
        dest.writeString(timestamp)
        dest.writeString(imageTimestamp)
        dest.writeString(syncId)
        dest.writeValue(visible)
        dest.writeValue(isCollage)
        dest.writeInt(syncStatus)
        dest.writeInt(flag)
        dest.writeString(emails)
        dest.writeValue(allowShareLink)
        dest.writeValue(allowCompanyMarketing)
        dest.writeValue(marketingflag)
        dest.writeInt(uploadTryCount)
        dest.writeInt(chunkRetryCount)
        dest.writeString(chunkCurrentUploaded)
        dest.writeInt(totalChunk)
        dest.writeString(imageExif)
        dest.writeValue(allowGroupAlbum)
        dest.writeValue(isOwnUpdate)
        dest.writeValue(reactions)
        dest.writeValue(isReacted)
        dest.writeDouble(progress)
        dest.writeValue(unsent)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Stored as ordinals, so the order of the constants must not change. DONE is 0, the value of
     * photos received from the server.
     */
    enum class SyncStatus {
        DONE, NOT_STARTED, PROCESSING, PROCESSING_CHUNK
    }

    /**
     * The pending action of a local change, stored as its ordinal. NONE is 0, the value of photos
     * received from the server.
     */
    enum class Flag {
        NONE, EDIT, DELETE, UPLOAD
    }

    /**
     * The answer to the share-with-company question, stored in preferences as its ordinal.
     */
    enum class MarketingFlag {
        DONT_ASK, NOT_THIS_TIME, YES_ALWAYS, YES_THIS_TIME
    }

    companion object CREATOR : Parcelable.Creator<TripUpdate> {
        val TABLE_NAME = "tbl_tripupdates"

        val COLUMN_ID = "id"
        val COLUMN_TRIP_ID = "trip_id"
        val COLUMN_PHOTO_ID = "photo_id"
        val COLUMN_MESSAGE = "message"
        val COLUMN_SHORT_MESSAGE = "short_message"
        val COLUMN_IMAGE = "image"
        val COLUMN_LOCAL_IMAGE = "local_image"
        val COLUMN_LOW_RES_IMAGE = "low_res_image"
        val COLUMN_SHARE_LINK = "share_link"
        val COLUMN_LATITUDE = "latitude"
        val COLUMN_LONGITUDE = "longitude"
        val COLUMN_PLATFORM = "platform"
        val COLUMN_TIMESTAMP = "timestamp"
        val COLUMN_IMAGE_TIMESTAMP = "image_timestamp"
        val COLUMN_SYNC_ID = "sync_id"
        val COLUMN_VISIBLE = "visible"
        val COLUMN_COLLAGE = "collage"
        val COLUMN_SYNC_STATUS = "sync_status"
        val COLUMN_FLAG = "flag"
        val COLUMN_EMAILS = "emails"
        val COLUMN_ALLOW_SHARE_LINK = "allow_share_link"
        val COLUMN_COMPANY_MARKETING = "company_marketing"
        val COLUMN_COMPANY_MARKETING_FLAG = "company_marketing_flag"
        val COLUMN_UPLOAD_TRY_COUNT = "upload_try_count"
        val COLUMN_UPLOAD_CHUNK_COUNT = "upload_chunk_count"
        val COLUMN_CHUNK_CURRENTUPLOADED = "chunk_current_uploaded"
        val COLUMN_TOTAL_CHUNK = "total_chunk"
        val COLUMN_IMAGE_EXIF = "image_exif"
        val COLUMN_ALLOW_GROUP_ALBUM = "allow_group_album"
        val COLUMN_IS_OWN_UPDATE = "is_own_update"
        val COLUMN_REACTIONS = "reactions"
        val COLUMN_IS_REACTED = "is_reacted"

        override fun createFromParcel(parcel: Parcel): TripUpdate {
            return TripUpdate(parcel)
        }

        override fun newArray(size: Int): Array<TripUpdate?> {
            return arrayOfNulls(size)
        }
    }
}
