/*
 * Writes the sync and upload state of one trip update back to its row, keyed on the local auto id.
 * Because the photo id is one of the written columns, this update can fill in or change the photo
 * id that the photo-id-keyed update later uses to find rows.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.update

internal class TripRepositoryUpdatePhotoSync(
    private val tripUpdate: TripUpdate,
): Function1<SQLiteDatabase, Unit> {

    override fun invoke(db: SQLiteDatabase) {
        // autoId must be non-null or !! throws before exec. Chunk counters such as uploaded and
        // total chunks are overwritten outright, so the object passed in must carry their current
        // values.
        db.update(
            TripUpdate.TABLE_NAME,
            Pair(TripUpdate.COLUMN_SYNC_STATUS, tripUpdate.syncStatus),
            Pair(TripUpdate.COLUMN_PHOTO_ID, tripUpdate.id),
            Pair(TripUpdate.COLUMN_VISIBLE, tripUpdate.visible),
            Pair(TripUpdate.COLUMN_IMAGE, tripUpdate.image),
            Pair(TripUpdate.COLUMN_MESSAGE, tripUpdate.message),
            Pair(TripUpdate.COLUMN_TIMESTAMP, tripUpdate.timestamp),
            Pair(TripUpdate.COLUMN_UPLOAD_TRY_COUNT, tripUpdate.uploadTryCount),
            Pair(TripUpdate.COLUMN_UPLOAD_CHUNK_COUNT, tripUpdate.chunkRetryCount),
            Pair(TripUpdate.COLUMN_COMPANY_MARKETING, tripUpdate.allowCompanyMarketing),
            Pair(TripUpdate.COLUMN_ALLOW_GROUP_ALBUM, tripUpdate.allowGroupAlbum),
            Pair(TripUpdate.COLUMN_TOTAL_CHUNK, tripUpdate.totalChunk),
            Pair(TripUpdate.COLUMN_LOCAL_IMAGE, tripUpdate.localImage),
            Pair(TripUpdate.COLUMN_LOW_RES_IMAGE, tripUpdate.lowResImage),
            Pair(TripUpdate.COLUMN_CHUNK_CURRENTUPLOADED, tripUpdate.chunkCurrentUploaded),
            Pair(TripUpdate.COLUMN_IS_OWN_UPDATE, tripUpdate.isOwnUpdate),
            Pair(TripUpdate.COLUMN_REACTIONS, tripUpdate.reactions),
            Pair(TripUpdate.COLUMN_IS_REACTED, tripUpdate.isReacted)
        ).whereArgs("${TripUpdate.COLUMN_ID} = {id}", "id" to tripUpdate.autoId!!).exec()
    }
}
