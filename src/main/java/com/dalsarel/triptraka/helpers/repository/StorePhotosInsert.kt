/*
 * Stores a batch of TripUpdates for one trip inside a single SQLite transaction, so the batch is
 * written all or nothing. Each update is first checked for an image and then inserted. The first
 * update without an image, or the first insert that reports failure, ends the transaction without
 * marking it and returns, which discards the batch's earlier inserts. Only when the loop finishes
 * is the transaction marked successful and committed.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.TripUpdate

import org.jetbrains.anko.db.insert

/**
 * Storing Photos updates
 */
internal class StorePhotosInsert(private val tripUpdates: List<TripUpdate>,
                        private val repository: TripRepository,
                        private val tripId: String) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // Everything up to setTransactionSuccessful runs in this transaction, and each exit path
        // calls endTransaction exactly once: both early returns and the normal end.
        db.beginTransaction()
        // An empty list goes straight to the commit with nothing written.
        for (update in tripUpdates) {
            // The image check runs just before each row's insert, so an update late in the list
            // still undoes the rows inserted before it.
            if (update.image == null) {
                Log.d(repository.context, "Tripupdate", "Failed storing tripupdate id: ${update.id}. No image available")
                // Not marked successful, so the inserts of this batch are rolled back
                db.endTransaction()
                return
            }

            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
            // so the result is compared with -1L to detect the failure.
            if (db.insert(TripUpdate.TABLE_NAME, TripUpdate.COLUMN_TRIP_ID to tripId,
                    TripUpdate.COLUMN_PHOTO_ID to update.id,
                    TripUpdate.COLUMN_MESSAGE to update.message,
                    TripUpdate.COLUMN_SHORT_MESSAGE to update.shortMessage,
                    TripUpdate.COLUMN_IMAGE to update.image,
                    TripUpdate.COLUMN_LOCAL_IMAGE to update.localImage,
                    TripUpdate.COLUMN_LOW_RES_IMAGE to update.lowResImage,
                    TripUpdate.COLUMN_SHARE_LINK to update.shareLink,
                    TripUpdate.COLUMN_LATITUDE to update.latitude,
                    TripUpdate.COLUMN_LONGITUDE to update.longitude,
                    TripUpdate.COLUMN_PLATFORM to update.platforms,
                    TripUpdate.COLUMN_TIMESTAMP to update.timestamp,
                    TripUpdate.COLUMN_IMAGE_TIMESTAMP to update.imageTimestamp,
                    TripUpdate.COLUMN_SYNC_ID to update.syncId,
                    TripUpdate.COLUMN_VISIBLE to update.visible,
                    TripUpdate.COLUMN_COLLAGE to update.isCollage,
                    TripUpdate.COLUMN_FLAG to update.flag,
                    TripUpdate.COLUMN_SYNC_STATUS to update.syncStatus,
                    TripUpdate.COLUMN_EMAILS to update.emails,
                    TripUpdate.COLUMN_ALLOW_SHARE_LINK to update.allowShareLink,
                    TripUpdate.COLUMN_COMPANY_MARKETING to update.allowCompanyMarketing,
                    TripUpdate.COLUMN_ALLOW_GROUP_ALBUM to update.allowGroupAlbum,
                    TripUpdate.COLUMN_COMPANY_MARKETING_FLAG to update.marketingflag,
                    TripUpdate.COLUMN_UPLOAD_TRY_COUNT to update.uploadTryCount,
                    TripUpdate.COLUMN_UPLOAD_CHUNK_COUNT to update.chunkRetryCount,
                    TripUpdate.COLUMN_CHUNK_CURRENTUPLOADED to update.chunkCurrentUploaded,
                    TripUpdate.COLUMN_TOTAL_CHUNK to update.totalChunk,
                    TripUpdate.COLUMN_IS_OWN_UPDATE to update.isOwnUpdate,
                    TripUpdate.COLUMN_REACTIONS to update.reactions,
                    TripUpdate.COLUMN_IS_REACTED to update.isReacted
            ) == -1L) {
                Log.d(repository.context, "Tripupdate", "Failed storing tripupdate id: ${update.id}")
                // Not marked successful, so the inserts of this batch are rolled back
                db.endTransaction()
                return
            }
        }
        // This is reached only when every update had an image and inserted. Marking success before
        // endTransaction is what makes the batch commit instead of rolling back.
        db.setTransactionSuccessful()
        db.endTransaction()
    }
}
