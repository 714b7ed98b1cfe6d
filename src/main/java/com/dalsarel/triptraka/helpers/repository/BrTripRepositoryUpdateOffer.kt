/*
 * Overwrites every listed column of one offer row, matched by its id, and returns how many rows
 * changed.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.Offer

import org.jetbrains.anko.db.update

internal class BrTripRepositoryUpdateOffer(
    private val offer: Offer
) : (SQLiteDatabase) -> Int{
    override fun invoke(db: SQLiteDatabase): Int {
        // The where clause matches on id, while offerId is written as an ordinary column, so the
        // two act as separate keys. A result of 0 means no row had that id. A null id throws
        // before the update runs.
        return db.update(
            Offer.TABLE_NAME,
            Offer.COLUMN_NAME to offer.name,
            Offer.COLUMN_TITLE to offer.title,
            Offer.COLUMN_DESCRIPTION to offer.description,
            Offer.COLUMN_URL to offer.url,
            Offer.COLUMN_IMAGE to offer.imageUrl,
            Offer.COLUMN_THUMBNAIL to offer.thumbnail,
            Offer.COLUMN_MD5 to offer.md5,
            Offer.COLUMN_OFFERID to offer.offerId,
            Offer.COLUMN_NOTIFICATION_MESSAGE to offer.notificationMessage,
            Offer.COLUMN_SEND_NOTIFICATION_TO_APP to offer.sendNotificationToApp,
            Offer.COLUMN_TYPE to offer.type,
            Offer.COLUMN_VIEWED to offer.viewed,
            Offer.COLUMN_TRAVEL_AGENT to offer.isAvailableForTravelAgent,
            Offer.COLUMN_EMAIL_CONTENT to offer.emailContent
        ).whereArgs(
            "${Offer.COLUMN_ID} = {id}",
            "id" to offer.id!!
        ).exec()
    }
}
