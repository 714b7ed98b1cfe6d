/*
 * Rewrites the editable and upload-state fields of one trip update, finding the row by its photo
 * id rather than its local auto id. The image, low-res image, timestamp, total-chunk,
 * chunks-uploaded and photo id columns are not written here, so they keep whatever the row already
 * holds.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.update

internal class TripRepositoryUpdatePhoto(
    private val tripUpdate: TripUpdate,
): Function1<SQLiteDatabase, Unit> {

    override fun invoke(db: SQLiteDatabase) {
        // tripUpdate.id must be non-null: the !! throws NullPointerException while the arguments
        // are evaluated, so exec is never reached and the row stays unchanged.
        db.update(
            TripUpdate.TABLE_NAME,
            Pair(TripUpdate.COLUMN_MESSAGE, tripUpdate.message),
            Pair(TripUpdate.COLUMN_VISIBLE, tripUpdate.visible),
            Pair(TripUpdate.COLUMN_COMPANY_MARKETING_FLAG, tripUpdate.marketingflag),
            Pair(TripUpdate.COLUMN_SYNC_STATUS, tripUpdate.syncStatus),
            Pair(TripUpdate.COLUMN_EMAILS, tripUpdate.emails),
            Pair(TripUpdate.COLUMN_FLAG, tripUpdate.flag),
            Pair(TripUpdate.COLUMN_LOCAL_IMAGE, tripUpdate.localImage),
            Pair(TripUpdate.COLUMN_COMPANY_MARKETING, tripUpdate.allowCompanyMarketing),
            Pair(TripUpdate.COLUMN_ALLOW_GROUP_ALBUM, tripUpdate.allowGroupAlbum),
            Pair(TripUpdate.COLUMN_UPLOAD_TRY_COUNT, tripUpdate.uploadTryCount),
            Pair(TripUpdate.COLUMN_UPLOAD_CHUNK_COUNT, tripUpdate.chunkRetryCount),
            Pair(TripUpdate.COLUMN_IS_OWN_UPDATE, tripUpdate.isOwnUpdate),
            Pair(TripUpdate.COLUMN_REACTIONS, tripUpdate.reactions),
            Pair(TripUpdate.COLUMN_IS_REACTED, tripUpdate.isReacted)
        ).whereArgs("${TripUpdate.COLUMN_PHOTO_ID} = {id}", "id" to tripUpdate.id!!).exec()
    }
}
