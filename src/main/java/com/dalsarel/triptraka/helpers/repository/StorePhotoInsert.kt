/*
 * Writes one TripUpdate as a new row of the trip update table, tagged with the given trip id. An
 * update with no image is refused and only logged. Otherwise every field is copied into its own
 * column in one insert, with no surrounding transaction.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.TripUpdate

import org.jetbrains.anko.db.insert

/**
 * Holds the update to store, the repository whose context is used for logging, and the trip id
 * that is written into the trip id column in place of any value from the update.
 */
internal class StorePhotoInsert(private val tripUpdate: TripUpdate,
                       private val repository: TripRepository,
                       private val tripId: String) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // A missing image is the only check. No row is written, and since invoke returns Unit, the
        // caller gets no signal beyond the debug log.
        if (tripUpdate.image == null) {
            Log.d(repository.context, "Tripupdate",
                    "Failed storing tripupdate id: ${tripUpdate.id}. No image available")
            return
        }

        // Each pair maps a column to one of the update's fields. StorePhotosInsert repeats this
        // mapping in its own list, so a column change made here does not reach batch inserts. The
        // trip id column takes the constructor argument.
        db.insert(TripUpdate.TABLE_NAME,
                TripUpdate.COLUMN_TRIP_ID to tripId,
                TripUpdate.COLUMN_PHOTO_ID to tripUpdate.id,
                TripUpdate.COLUMN_MESSAGE to tripUpdate.message,
                TripUpdate.COLUMN_SHORT_MESSAGE to tripUpdate.shortMessage,
                TripUpdate.COLUMN_IMAGE to tripUpdate.image,
                TripUpdate.COLUMN_LOCAL_IMAGE to tripUpdate.localImage,
                TripUpdate.COLUMN_LOW_RES_IMAGE to tripUpdate.lowResImage,
                TripUpdate.COLUMN_SHARE_LINK to tripUpdate.shareLink,
                TripUpdate.COLUMN_LATITUDE to tripUpdate.latitude,
                TripUpdate.COLUMN_LONGITUDE to tripUpdate.longitude,
                TripUpdate.COLUMN_PLATFORM to tripUpdate.platforms,
                TripUpdate.COLUMN_TIMESTAMP to tripUpdate.timestamp,
                TripUpdate.COLUMN_IMAGE_TIMESTAMP to tripUpdate.imageTimestamp,
                TripUpdate.COLUMN_SYNC_ID to tripUpdate.syncId,
                TripUpdate.COLUMN_VISIBLE to tripUpdate.visible,
                TripUpdate.COLUMN_COLLAGE to tripUpdate.isCollage,
                TripUpdate.COLUMN_FLAG to tripUpdate.flag,
                TripUpdate.COLUMN_SYNC_STATUS to tripUpdate.syncStatus,
                TripUpdate.COLUMN_EMAILS to tripUpdate.emails,
                TripUpdate.COLUMN_ALLOW_SHARE_LINK to tripUpdate.allowShareLink,
                TripUpdate.COLUMN_COMPANY_MARKETING to tripUpdate.allowCompanyMarketing,
                TripUpdate.COLUMN_ALLOW_GROUP_ALBUM to tripUpdate.allowGroupAlbum,
                TripUpdate.COLUMN_COMPANY_MARKETING_FLAG to tripUpdate.marketingflag,
                TripUpdate.COLUMN_UPLOAD_TRY_COUNT to tripUpdate.uploadTryCount,
                TripUpdate.COLUMN_UPLOAD_CHUNK_COUNT to tripUpdate.chunkRetryCount,
                TripUpdate.COLUMN_CHUNK_CURRENTUPLOADED to tripUpdate.chunkCurrentUploaded,
                TripUpdate.COLUMN_TOTAL_CHUNK to tripUpdate.totalChunk,
                TripUpdate.COLUMN_IMAGE_EXIF to tripUpdate.imageExif,
                TripUpdate.COLUMN_IS_OWN_UPDATE to tripUpdate.isOwnUpdate,
                TripUpdate.COLUMN_REACTIONS to tripUpdate.reactions,
                TripUpdate.COLUMN_IS_REACTED to tripUpdate.isReacted
        )
    }
}
