/*
 * Stores and reads three kinds of local data through Anko's SQLite helpers: FAQ entries, one
 * app-wide feature content record, and per-trip feature button rows identified by a trip id and a
 * key. Each method gets the database from context.getDatabase() and does all its work inside that
 * helper's use block. Inserts map each model field to a column by name, and reads rebuild models
 * with classParser from the selected columns. The two feature-button store methods run on a
 * background thread through doAsync and return at once; every other method runs on the caller's
 * thread. Single-row reads use parseOpt, so the writers delete old rows before inserting new ones.
 */
package com.dalsarel.triptraka.helpers.repository

import android.content.Context
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.getDatabase
import com.dalsarel.triptraka.models.Faqs
import com.dalsarel.triptraka.models.FeatureButtonData
import com.dalsarel.triptraka.models.FeatureButtonItem
import com.dalsarel.triptraka.models.FeaturesContent
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * Holds no state besides the context, so creating several instances is the same as sharing one;
 * each call reaches the database through context.getDatabase().
 */
class FeatureRepository(val context: Context) {

    /**
     * Appends one FAQ row and returns what SQLiteDatabase.insert returns: the new row id, or -1 if
     * the insert failed. Nothing is deleted first, so storing the same question twice leaves two
     * rows.
     */
    fun storeFaqs(faqs: Faqs): Long {
        return context.getDatabase().use {
            insert(Faqs.TABLE_NAME,
                    Faqs.COLUMN_ANSWER to faqs.answer,
                    Faqs.COLUMN_QUESTION to faqs.question,
                    Faqs.COLUMN_DATE to faqs.date
            )
        }
    }

    /**
     * Returns every FAQ row in the order SQLite yields it, which is not guaranteed without an
     * ORDER BY. The list is empty when the table has no rows.
     */
    fun getFaqs(): List<Faqs> {
        return context.getDatabase().use {
            select(Faqs.TABLE_NAME).parseList(classParser<Faqs>())
        }
    }

    /**
     * Removes every FAQ row, because the delete has no where clause, and returns the number of
     * rows removed, which is 0 on an empty table.
     */
    fun deleteFaqs(): Int {
        // The count is written inside the use lambda and read after it. A plain return of the
        // lambda's value would give the same number.
        var result: Int = 0
        context.getDatabase().use {
            result = delete(Faqs.TABLE_NAME)
        }
        return result
    }

    /**
     * Replaces the whole feature content table with one row and returns the new row id, or -1 if
     * the insert failed. The delete and the insert are separate statements outside a transaction,
     * so a failed insert leaves the table empty.
     */
    fun storeFeatureContent(featuresContent: FeaturesContent): Long {
        return context.getDatabase().use {
            // Only a single content row is kept
            delete(FeaturesContent.TABLE_NAME)
            // Column names are paired with model fields by hand. A column added to FeaturesContent
            // must also be added here, or classParser in getFeatureContent may not find a matching
            // constructor.
            insert(
                    FeaturesContent.TABLE_NAME,
                    FeaturesContent.COLUMN_PROMOTION_CODE to featuresContent.promotionCodeEntryForm,
                    FeaturesContent.COLUMN_SHOW_EMAIL_TERMS to featuresContent.showEmailTerms,
                    FeaturesContent.COLUMN_FACEBOOK_SHARE to featuresContent.showFacebooklShare,
                    FeaturesContent.COLUMN_PRIVACY_POLICY to featuresContent.privacyPolicy,
                    FeaturesContent.COLUMN_EMAIL_TERMS to featuresContent.emailTermsContent,
                    FeaturesContent.COLUMN_ACCOUNT_TERMS to featuresContent.accountTermsContent,
                    FeaturesContent.COLUMN_ABOUT_CONTENT to featuresContent.aboutContent,
                    FeaturesContent.COLUMN_CONNECTION_PING to featuresContent.connectionPingUrl,
                    FeaturesContent.COLUMN_APPSUPPORTEMAIL to featuresContent.appSupportEmailAddress,
                    FeaturesContent.COLUMN_POSTCARDCAPTION to featuresContent.postcardCaption,
                    FeaturesContent.COLUMN_SHARECOMPANYCONTENT to featuresContent.shareCompanyContent,
                    FeaturesContent.COLUMN_TOURCONFIRMDELETION to featuresContent.tourConfirmDeletionMessage,
                    FeaturesContent.COLUMN_TOURDELETION_IMAGEEXISTS to featuresContent.tourDeletionImageExistsMessage,
                    FeaturesContent.COLUMN_ADDBOOKING_PAGENOTE to featuresContent.addBookingPageNote,
                    FeaturesContent.COLUMN_DAYPLANNER_PREACTIVE_MESSAGE to featuresContent.dayPlannerPreActiveMessage,
                    FeaturesContent.COLUMN_PRIVACY_POLICY_URL to featuresContent.privacyPolicyURL
            )
        }
    }


    /**
     * parseOpt returns null when no content has been stored yet. With more than one row it throws
     * instead of choosing one, which is why storeFeatureContent clears the table first.
     */
    fun getFeatureContent(): FeaturesContent? {
        return context.getDatabase().use {
            select(FeaturesContent.TABLE_NAME).parseOpt(classParser<FeaturesContent>())
        }
    }

    /**
     * Reads the database again on each access; nothing is cached. The JvmName makes the getter
     * appear to Java callers as featureContent().
     */
    val featureContent: FeaturesContent? @JvmName("featureContent") get() = getFeatureContent()

    /**
     * Upserts a single feature button on a background thread and returns doAsync's Future right
     * away, so a read made straight after this call may not see the new row yet.
     */
    fun storefeatureButtonData(featureButtonItem: FeatureButtonItem) = doAsync {
            context.getDatabase().use {
                Log.d(context, "FeatureRepo", "Storing trip app feature ${featureButtonItem.title} - Enabled: ${featureButtonItem.enabled} - Active: ${featureButtonItem.active} for ${featureButtonItem.tripId}")
                // Deleting any row with the same trip id and key before inserting keeps that pair
                // unique, which getFeatureButtonData needs because parseOpt throws when two rows
                // match. The !! operators throw if tripId or key is null. That exception is raised
                // inside the background task, not in the caller.
                delete(FeatureButtonData.TABLE_NAME, "${FeatureButtonData.COLUMN_TRIP_ID} = {tripId} AND ${FeatureButtonData.COLUMN_KEY} = {key}",
                        "tripId" to featureButtonItem.tripId!!,
                        "key" to featureButtonItem.key!!)

                // Writes every FeatureButtonData column, so the stored row fully matches the item.
                // This column list is repeated in storefeaturesButtonData, and the two lists have
                // to change together.
                insert(
                        FeatureButtonData.TABLE_NAME,
                        FeatureButtonData.COLUMN_TRIP_ID to featureButtonItem.tripId,
                        FeatureButtonData.COLUMN_KEY to featureButtonItem.key,
                        FeatureButtonData.COLUMN_TITLE to featureButtonItem.title,
                        FeatureButtonData.COLUMN_ENABLED to featureButtonItem.enabled,
                        FeatureButtonData.COLUMN_ACTIVE to featureButtonItem.active,
                        FeatureButtonData.COLUMN_ERRORMESSAGE to featureButtonItem.onErrorMessage,
                        FeatureButtonData.COLUMN_ERRORTITLE to featureButtonItem.onErrorTitle,
                        FeatureButtonData.COLUMN_INACTIVEMESSAGE to featureButtonItem.onInactiveMessage,
                        FeatureButtonData.COLUMN_INACTIVETITLE to featureButtonItem.onInactiveTitle,
                        FeatureButtonData.COLUMN_ONSHOWMESSAGE to featureButtonItem.onShowMessage,
                        FeatureButtonData.COLUMN_COMPLETEDMESSAGE to featureButtonItem.onCompletedMessage,
                        FeatureButtonData.COLUMN_URL to featureButtonItem.url,
                        FeatureButtonData.COLUMN_DONT_SHOW to featureButtonItem.dont_show,
                        FeatureButtonData.COLUMN_SURVEYID to featureButtonItem.surveyId,
                        FeatureButtonData.COLUMN_ACTIVESTARTUTC to featureButtonItem.activeStartUtc,
                        FeatureButtonData.COLUMN_ACTIVEENDUTC to featureButtonItem.activeEndtUtc,
                        FeatureButtonData.COLUMN_MENUITEMHOME to featureButtonItem.menuItemHome,
                        FeatureButtonData.COLUMN_MENUITEMSLIDE to featureButtonItem.menuItemSlide,
                        FeatureButtonData.COLUMN_ONMESSAGECONTINUE to featureButtonItem.onMessageContinue,
                        FeatureButtonData.COLUMN_NOTIFY to featureButtonItem.notify,
                        FeatureButtonData.COLUMN_NOTIFYREPEATLIMIT to featureButtonItem.notifyRepeatLimit,
                        FeatureButtonData.COLUMN_NOTIFYREPEATMINUTES to featureButtonItem.notifyRepeatMinutes,
                        FeatureButtonData.COLUMN_PREMESSAGE to featureButtonItem.onPreMessage,
                        FeatureButtonData.COLUMN_PRETITLE to featureButtonItem.onPreTitle,
                        FeatureButtonData.COLUMN_POSTMESSAGE to featureButtonItem.onPostMessage,
                        FeatureButtonData.COLUMN_POSTTITLE to featureButtonItem.onPostTitle,
                        FeatureButtonData.COLUMN_INBROWSER to featureButtonItem.inBrowser,
                        FeatureButtonData.COLUMN_CRUISE_URL to featureButtonItem.cruiseUrl,
                        FeatureButtonData.COLUMN_REGION_URL to featureButtonItem.regionUrl,
                        FeatureButtonData.COLUMN_CRUISE_TAB to featureButtonItem.cruiseTabText,
                        FeatureButtonData.COLUMN_REGION_TAB to featureButtonItem.regionTabText,
                        FeatureButtonData.COLUMN_NOTIFICATIONMESSAGE to featureButtonItem.onNotificationMessage,
                        FeatureButtonData.COLUMN_NOTIFICATIONTITLE to featureButtonItem.onNotificationTitle,
                        FeatureButtonData.COLUMN_OFFLINEMESSAGE to featureButtonItem.offlineMessage,
                        FeatureButtonData.COLUMN_NOTSUBMITTEDMESSAGE to featureButtonItem.onNotSubmittedMessage,
                        FeatureButtonData.COLUMN_NOTSUBMITTEDTITLE to featureButtonItem.onNotSubmittedTitle,
                        FeatureButtonData.COLUMN_RETENTION_MINUTES to featureButtonItem.retentionMinutes,
                        FeatureButtonData.COLUMN_OFFLINE_OPEN_MESSAGE to featureButtonItem.offlineOpenMessage,
                        FeatureButtonData.COLUMN_OFFLINE_SUBMIT_MESSAGE to featureButtonItem.offlineSubmitMessage,
                        FeatureButtonData.COLUMN_LOST_MESSAGE to featureButtonItem.lostMessage,
                        FeatureButtonData.COLUMN_UNSAVED_MESSAGE to featureButtonItem.unsavedChangesMessage,
                        FeatureButtonData.COLUMN_SURVEY_VERSION to featureButtonItem.surveyVersion,
                        FeatureButtonData.COLUMN_REMINDER_ENABLED to featureButtonItem.activityAlertEnabled,
                        FeatureButtonData.COLUMN_REMINDER_ALERT_MESSAGE to featureButtonItem.activityAlertMessage,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_COMPLETED to featureButtonItem.onlineCheckinValidationCompleted,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_URL to featureButtonItem.onlineCheckinUrl,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_MESSAGE to featureButtonItem.onlineCheckinMessage,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_MESSAGEPOST to featureButtonItem.onlineCheckinMessagePost,
                        FeatureButtonData.COLUMN_TRIPINFO_CHECK_INTERVAL to featureButtonItem.tripInfoCheckInterval,
                        FeatureButtonData.COLUMN_TRIPINFO_DATECHECK to featureButtonItem.tripInfoDateCheck,
                        FeatureButtonData.COLUMN_TRIPINFO_MESSAGE to featureButtonItem.notificationMessage,
                        FeatureButtonData.COLUMN_OFFER_REFERRAL_EMAIL to featureButtonItem.referralEmailSentMessage,
                        FeatureButtonData.COLUMN_OFFER_TRAVEL_ADVISOR to featureButtonItem.travelAdvisorMessage,
                        FeatureButtonData.COLUMN_GROUP_ALBUM_ENABLED to featureButtonItem.groupAlbumEnabled,
                        FeatureButtonData.COLUMN_SHARED_ALBUM_MESSAGE to featureButtonItem.sharedAlbumMessage
                )
            }
        }


    /**
     * Replaces the full feature list for one trip on a background thread and returns doAsync's
     * Future at once. The tripId argument picks the rows to delete, but each insert uses the
     * item's own tripId. An item whose tripId differs from the argument is stored under that other
     * trip.
     */
    fun storefeaturesButtonData(tripId: String, featureList: MutableList<FeatureButtonItem>) = doAsync {
        context.getDatabase().use {
            // Wrapping the delete and all inserts in one transaction commits them as a unit at
            // endTransaction. It also avoids a separate commit for each row when the list is long.
            beginTransaction()
            // Removes every feature for the trip, including keys missing from the new list. After
            // this call the trip has exactly the features in featureList, and an empty list leaves
            // it with none.
            delete(FeatureButtonData.TABLE_NAME, "${FeatureButtonData.COLUMN_TRIP_ID} = {tripId}",
                    "tripId" to tripId)

            // No duplicate check is made inside the list. Two items with the same key give two
            // rows, and getFeatureButtonData then throws for that key.
            for (featureButtonItem in featureList) {
                Log.d(context, "FeatureRepo", "Storing trip app feature ${featureButtonItem.title} - Enabled: ${featureButtonItem.enabled} - Active: ${featureButtonItem.active} for ${featureButtonItem.tripId}")


                // Unlike storefeatureButtonData, tripId and key are not forced non-null here, so a
                // null value is inserted as SQL NULL. Such a row never matches the {tripId} or
                // {key} lookups used elsewhere.
                insert(
                        FeatureButtonData.TABLE_NAME,
                        FeatureButtonData.COLUMN_TRIP_ID to featureButtonItem.tripId,
                        FeatureButtonData.COLUMN_KEY to featureButtonItem.key,
                        FeatureButtonData.COLUMN_TITLE to featureButtonItem.title,
                        FeatureButtonData.COLUMN_ENABLED to featureButtonItem.enabled,
                        FeatureButtonData.COLUMN_ACTIVE to featureButtonItem.active,
                        FeatureButtonData.COLUMN_ERRORMESSAGE to featureButtonItem.onErrorMessage,
                        FeatureButtonData.COLUMN_ERRORTITLE to featureButtonItem.onErrorTitle,
                        FeatureButtonData.COLUMN_INACTIVEMESSAGE to featureButtonItem.onInactiveMessage,
                        FeatureButtonData.COLUMN_INACTIVETITLE to featureButtonItem.onInactiveTitle,
                        FeatureButtonData.COLUMN_ONSHOWMESSAGE to featureButtonItem.onShowMessage,
                        FeatureButtonData.COLUMN_COMPLETEDMESSAGE to featureButtonItem.onCompletedMessage,
                        FeatureButtonData.COLUMN_URL to featureButtonItem.url,
                        FeatureButtonData.COLUMN_DONT_SHOW to featureButtonItem.dont_show,
                        FeatureButtonData.COLUMN_SURVEYID to featureButtonItem.surveyId,
                        FeatureButtonData.COLUMN_ACTIVESTARTUTC to featureButtonItem.activeStartUtc,
                        FeatureButtonData.COLUMN_ACTIVEENDUTC to featureButtonItem.activeEndtUtc,
                        FeatureButtonData.COLUMN_MENUITEMHOME to featureButtonItem.menuItemHome,
                        FeatureButtonData.COLUMN_MENUITEMSLIDE to featureButtonItem.menuItemSlide,
                        FeatureButtonData.COLUMN_ONMESSAGECONTINUE to featureButtonItem.onMessageContinue,
                        FeatureButtonData.COLUMN_NOTIFY to featureButtonItem.notify,
                        FeatureButtonData.COLUMN_NOTIFYREPEATLIMIT to featureButtonItem.notifyRepeatLimit,
                        FeatureButtonData.COLUMN_NOTIFYREPEATMINUTES to featureButtonItem.notifyRepeatMinutes,
                        FeatureButtonData.COLUMN_PREMESSAGE to featureButtonItem.onPreMessage,
                        FeatureButtonData.COLUMN_PRETITLE to featureButtonItem.onPreTitle,
                        FeatureButtonData.COLUMN_POSTMESSAGE to featureButtonItem.onPostMessage,
                        FeatureButtonData.COLUMN_POSTTITLE to featureButtonItem.onPostTitle,
                        FeatureButtonData.COLUMN_INBROWSER to featureButtonItem.inBrowser,
                        FeatureButtonData.COLUMN_CRUISE_URL to featureButtonItem.cruiseUrl,
                        FeatureButtonData.COLUMN_REGION_URL to featureButtonItem.regionUrl,
                        FeatureButtonData.COLUMN_CRUISE_TAB to featureButtonItem.cruiseTabText,
                        FeatureButtonData.COLUMN_REGION_TAB to featureButtonItem.regionTabText,
                        FeatureButtonData.COLUMN_NOTIFICATIONMESSAGE to featureButtonItem.onNotificationMessage,
                        FeatureButtonData.COLUMN_NOTIFICATIONTITLE to featureButtonItem.onNotificationTitle,
                        FeatureButtonData.COLUMN_OFFLINEMESSAGE to featureButtonItem.offlineMessage,
                        FeatureButtonData.COLUMN_NOTSUBMITTEDMESSAGE to featureButtonItem.onNotSubmittedMessage,
                        FeatureButtonData.COLUMN_NOTSUBMITTEDTITLE to featureButtonItem.onNotSubmittedTitle,
                        FeatureButtonData.COLUMN_RETENTION_MINUTES to featureButtonItem.retentionMinutes,
                        FeatureButtonData.COLUMN_OFFLINE_OPEN_MESSAGE to featureButtonItem.offlineOpenMessage,
                        FeatureButtonData.COLUMN_OFFLINE_SUBMIT_MESSAGE to featureButtonItem.offlineSubmitMessage,
                        FeatureButtonData.COLUMN_LOST_MESSAGE to featureButtonItem.lostMessage,
                        FeatureButtonData.COLUMN_UNSAVED_MESSAGE to featureButtonItem.unsavedChangesMessage,
                        FeatureButtonData.COLUMN_SURVEY_VERSION to featureButtonItem.surveyVersion,
                        FeatureButtonData.COLUMN_REMINDER_ENABLED to featureButtonItem.activityAlertEnabled,
                        FeatureButtonData.COLUMN_REMINDER_ALERT_MESSAGE to featureButtonItem.activityAlertMessage,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_COMPLETED to featureButtonItem.onlineCheckinValidationCompleted,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_URL to featureButtonItem.onlineCheckinUrl,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_MESSAGE to featureButtonItem.onlineCheckinMessage,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_MESSAGEPOST to featureButtonItem.onlineCheckinMessagePost,
                        FeatureButtonData.COLUMN_TRIPINFO_CHECK_INTERVAL to featureButtonItem.tripInfoCheckInterval,
                        FeatureButtonData.COLUMN_TRIPINFO_DATECHECK to featureButtonItem.tripInfoDateCheck,
                        FeatureButtonData.COLUMN_TRIPINFO_MESSAGE to featureButtonItem.notificationMessage,
                        FeatureButtonData.COLUMN_OFFER_REFERRAL_EMAIL to featureButtonItem.referralEmailSentMessage,
                        FeatureButtonData.COLUMN_OFFER_TRAVEL_ADVISOR to featureButtonItem.travelAdvisorMessage,
                        FeatureButtonData.COLUMN_GROUP_ALBUM_ENABLED to featureButtonItem.groupAlbumEnabled,
                        FeatureButtonData.COLUMN_SHARED_ALBUM_MESSAGE to featureButtonItem.sharedAlbumMessage
                )
            }
            // Marking the transaction successful before endTransaction is what makes the delete
            // and the inserts commit. Without it, endTransaction would roll all of them back.
            setTransactionSuccessful()
            endTransaction()
        }
    }

    /**
     * Runs on the caller's thread, unlike the store methods. It changes only the columns listed
     * below for the row matching the item's trip id and key. Title, url, notification and other
     * omitted columns keep their stored values.
     */
    fun updateFeatureButtonData(featureButtonItem: FeatureButtonItem) {
            context.getDatabase().use {
                // When no row matches the trip id and key, the update changes nothing and no row
                // is created. The count returned by exec is discarded, so the caller cannot tell
                // that case apart from a successful update.
                update(FeatureButtonData.TABLE_NAME,
                        FeatureButtonData.COLUMN_ERRORMESSAGE to featureButtonItem.onErrorMessage,
                        FeatureButtonData.COLUMN_ONSHOWMESSAGE to featureButtonItem.onShowMessage,
                        FeatureButtonData.COLUMN_COMPLETEDMESSAGE to featureButtonItem.onCompletedMessage,
                        FeatureButtonData.COLUMN_ACTIVE to featureButtonItem.active,
                        FeatureButtonData.COLUMN_ENABLED to featureButtonItem.enabled,
                        FeatureButtonData.COLUMN_DONT_SHOW to featureButtonItem.dont_show,
                        FeatureButtonData.COLUMN_INBROWSER to featureButtonItem.inBrowser,
                        FeatureButtonData.COLUMN_SURVEYID to featureButtonItem.surveyId,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_COMPLETED to featureButtonItem.onlineCheckinValidationCompleted,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_URL to featureButtonItem.onlineCheckinUrl,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_MESSAGE to featureButtonItem.onlineCheckinMessage,
                        FeatureButtonData.COLUMN_ONLINECHECKIN_MESSAGEPOST to featureButtonItem.onlineCheckinMessagePost,
                        FeatureButtonData.COLUMN_TRIPINFO_CHECK_INTERVAL to featureButtonItem.tripInfoCheckInterval,
                        FeatureButtonData.COLUMN_TRIPINFO_DATECHECK to featureButtonItem.tripInfoDateCheck,
                        FeatureButtonData.COLUMN_TRIPINFO_MESSAGE to featureButtonItem.notificationMessage,
                        FeatureButtonData.COLUMN_OFFER_REFERRAL_EMAIL to featureButtonItem.referralEmailSentMessage,
                        FeatureButtonData.COLUMN_OFFER_TRAVEL_ADVISOR to featureButtonItem.travelAdvisorMessage,
                        FeatureButtonData.COLUMN_GROUP_ALBUM_ENABLED to featureButtonItem.groupAlbumEnabled,
                        FeatureButtonData.COLUMN_SHARED_ALBUM_MESSAGE to featureButtonItem.sharedAlbumMessage
                ).whereArgs("${FeatureButtonData.COLUMN_TRIP_ID} = {tripId} AND ${FeatureButtonData.COLUMN_KEY} = {key}",
                        "tripId" to featureButtonItem.tripId!!,
                        "key" to featureButtonItem.key!!)
                        .exec()
            }
    }

    /**
     * Synchronously removes every feature button row for one trip; a trip with no rows is simply a
     * no-op.
     */
    fun deleteFeatures(tripId: String) {
        Log.d(context, "TripStorage", "Deleting trip features for trip $tripId")
        context.getDatabase().use {
            // Anko replaces the {id} placeholder with the paired value, so the placeholder name
            // only has to match the pair's key, not the column name.
            delete(FeatureButtonData.TABLE_NAME, "${FeatureButtonData.COLUMN_TRIP_ID} = {id}",
                    "id" to tripId
            )
        }
    }

    /**
     * Returns all feature buttons stored for the trip as a list, which is empty for an unknown
     * trip. Rows come back in SQLite's order, not necessarily the order they were stored in.
     */
    fun getAllFeaturebutton(tripId: String): List<FeatureButtonItem> {
        return context.getDatabase().use {
            Log.d(context, "FeatureRepo", "Reading the trip app features locally $tripId")
            // classParser builds each FeatureButtonItem from the row's columns, so the column set
            // written by the store methods must match a FeatureButtonItem constructor.
            select(FeatureButtonData.TABLE_NAME).whereArgs("${FeatureButtonData.COLUMN_TRIP_ID} = {tripId}",
                    "tripId" to tripId)
                    .parseList(classParser<FeatureButtonItem>())
        }

    }

    /**
     * Looks up one feature by key within a trip and returns null when no such row exists, for
     * example before the background store has finished.
     */
    fun getFeatureButtonData(key: String, tripId: String): FeatureButtonItem? {
        return context.getDatabase().use {
            // parseOpt throws if the trip id and key match more than one row. That uniqueness is
            // kept only by the delete-before-insert in the store methods.
            select(FeatureButtonData.TABLE_NAME).whereArgs("${FeatureButtonData.COLUMN_TRIP_ID} = {tripId} AND ${FeatureButtonData.COLUMN_KEY} = {key}",
                    "tripId" to tripId,
                    "key" to key).parseOpt(classParser<FeatureButtonItem>())
        }
    }

}
