/*
 * Looks up an offer for a trip, returning null when none is stored; more than one match makes
 * parseOpt throw.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.Offer

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

internal class FindOfferQuery(
    private val id: String,
    private val tripId: String) : (SQLiteDatabase) -> Offer? {
    override fun invoke(db: SQLiteDatabase) : Offer? {

        val offerParser = classParser<Offer>()

        // The id column holds the offer id and the trip id joined by a hyphen, so id 7 in trip T1
        // is matched as 7-T1, and the trip column must also equal T1.
        return db.select(Offer.TABLE_NAME)
                .whereArgs("${Offer.COLUMN_ID} = {id} AND ${Offer.COLUMN_TRIPID} = {tripId}",
                        "id" to "$id-$tripId",
                        "tripId" to tripId)
                .doExec()
                .use {
                    it.parseOpt(offerParser)
                }
    }
}
