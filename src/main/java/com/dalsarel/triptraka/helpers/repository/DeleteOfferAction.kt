/*
 * Deletes the Offer row whose id column equals the given offer id and returns the count removed,
 * zero when no offer matched.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.Offer
import org.jetbrains.anko.db.delete

internal class DeleteOfferAction(var offerId: String) :
        Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase) : Int {
        return db.delete(
            Offer.TABLE_NAME,
            "${Offer.COLUMN_ID} = {id}",
            "id" to offerId)
    }

}
