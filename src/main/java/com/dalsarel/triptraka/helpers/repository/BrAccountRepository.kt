/*
 * Deletes every row from a fixed set of tables in the app's database, either for a full wipe or
 * just for survey data. Each method runs its deletes inside one use block on the database from
 * getDatabase. Each returns the Int from that block's last delete, not a total across tables.
 */
package com.dalsarel.triptraka.helpers.repository

import android.content.Context
import com.dalsarel.triptraka.helpers.getDatabase
import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.Booking
import com.dalsarel.triptraka.models.CruiseInfo
import com.dalsarel.triptraka.models.DailyCruiser
import com.dalsarel.triptraka.models.Duration
import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.models.EmailTemplate
import com.dalsarel.triptraka.models.FeatureButtonData
import com.dalsarel.triptraka.models.GuestDoc
import com.dalsarel.triptraka.models.ItemSelectedOptions
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.Offer
import com.dalsarel.triptraka.models.POIMapResult
import com.dalsarel.triptraka.models.SurveyItemResponse
import com.dalsarel.triptraka.models.SurveyResponse
import com.dalsarel.triptraka.models.TripActivity
import org.jetbrains.anko.db.delete

class BrAccountRepository(context: Context) : AccountRepository(context) {

    override fun clearStorage(): Int {
        // The parent's clearStorage runs first inside the same block and its result is dropped.
        // The returned count comes from the CruiseInfo delete alone: with 3 cruise rows and 50
        // rows elsewhere, this returns 3.
        return context.getDatabase().use {
            super.clearStorage()
            delete(AccountProfile.TABLE_NAME)
            delete(FeatureButtonData.TABLE_NAME)
            delete(DailyCruiser.TABLE_NAME)
            // This table is named by a literal string rather than a model constant, so a rename
            // must be matched here by hand.
            delete("tbl_guest")
            delete(EmailRecipient.TABLE_NAME)
            delete(Booking.TABLE_NAME)
            delete(TripActivity.TABLE_NAME)
            delete(Duration.TABLE_NAME)
            delete(EmailTemplate.TABLE_NAME)
            delete(NotificationItem.TABLE_NAME)
            delete(SurveyResponse.TABLE_NAME)
            delete(SurveyItemResponse.TABLE_NAME)
            delete(ItemSelectedOptions.TABLE_NAME)
            delete(GuestDoc.TABLE_NAME)
            delete(POIMapResult.TABLE_NAME)
            delete(Offer.TABLE_NAME)
            delete(CruiseInfo.TABLE_NAME)
        }
    }

    /**
     * Clears the surveys from the DB
     */
    fun clearSurvey(): Int {
        // Account, booking and other data stay in place. The result is only the number of rows
        // removed from the ItemSelectedOptions table.
        return context.getDatabase().use {
            delete(SurveyResponse.TABLE_NAME)
            delete(SurveyItemResponse.TABLE_NAME)
            delete(ItemSelectedOptions.TABLE_NAME)
        }
    }
}
