/*
 * Persists and reads the app's account-level data in local SQLite tables through Anko's database
 * helpers: the account profile, account status, startup response, notifications and email
 * recipients. Every method does its work inside context.getDatabase().use, and the last expression
 * of that block becomes the method's return value. Profile, status and startup response are kept
 * as single-row tables by deleting everything before each insert, which is what lets their readers
 * use parseOpt. Notifications are upserted by id, while email recipients are appended and then
 * removed one at a time or all at once.
 */
package com.dalsarel.triptraka.helpers.repository

import android.content.Context
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.getDatabase
import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.StartupResponse
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * The class and clearStorage are open, so a subclass may replace how stored trip data is cleared;
 * the only state held is the Context used to reach the database.
 */
open class AccountRepository(val context: Context) {

    /**
     * Replaces the stored profile. The delete clears every row first, so the table holds at most
     * one profile and getAccountProfile's parseOpt sees zero or one row.
     */
    fun store(accountProfile: AccountProfile): Long {
        return context.getDatabase().use {
            // remove all existing data
            this.delete(AccountProfile.TABLE_NAME)
            // Returns the new row id from the underlying SQLite insert, which is -1 when the
            // insert fails.
            insert(
                    AccountProfile.TABLE_NAME,
                    AccountProfile.COLUMN_FNAME to accountProfile.fname,
                    AccountProfile.COLUMN_LNAME to accountProfile.lname,
                    AccountProfile.COLUMN_EMAIL to accountProfile.email
            )
        }
    }

    /**
     * Upsert keyed on the notification id. A new id is inserted with every column, while an
     * existing one only gets the fields updateNotification writes. The return type is Any because
     * the branches yield a Long row id or an Int row count.
     */
    fun storeNotification(notificationItem: NotificationItem): Any {
        return context.getDatabase().use {
            // The id must be non-null, or !! throws NullPointerException before anything is read
            // or written. findNotification opens its own use block for this lookup.
            val notify = findNotification(notificationItem.id!!)
            if (notify == null) {
                // Copies the survey id from the payload onto the caller's item, so the stored
                // survey id follows the payload when there is one. With no payload, the item's own
                // surveyId is kept.
                notificationItem.payLoad?.let { payLoad -> notificationItem.surveyId = payLoad.surveyId }
                insert(
                        NotificationItem.TABLE_NAME,
                        NotificationItem.COLUMN_ID to notificationItem.id,
                        NotificationItem.COLUMN_MESSAGE to notificationItem.message,
                        NotificationItem.COLUMN_VIEWED to notificationItem.viewed,
                        NotificationItem.COLUMN_DATE to notificationItem.date,
                        NotificationItem.COLUMN_REQUIRE to notificationItem.requireAcknowledgement,
                        NotificationItem.COLUMN_ACKNOWLEDGED to notificationItem.acknowledge,
                        NotificationItem.COLUMN_IMPORTANT to notificationItem.important,
                        NotificationItem.COLUMN_SYNC to notificationItem.isSynced,
                        NotificationItem.COLUMN_SURVEYID to notificationItem.surveyId,
                        NotificationItem.COLUMN_TRIPID to notificationItem.tripId
                )
            } else {
                // On this path the message, date, importance and survey id stay as first stored.
                // Only the viewed, trip id, acknowledged and sync values change.
                updateNotification(notificationItem)
            }
        }
    }

    /**
     * Writes only the viewed, trip id, acknowledged and sync values to rows matching the item's
     * id. Returns the number of rows changed, which is 0 when none match. A null id throws before
     * the update runs.
     */
    fun updateNotification(notificationItem: NotificationItem): Int {
        return context.getDatabase().use {
            update(
                    NotificationItem.TABLE_NAME,
                    NotificationItem.COLUMN_VIEWED to notificationItem.viewed,
                    NotificationItem.COLUMN_TRIPID to notificationItem.tripId,
                    NotificationItem.COLUMN_ACKNOWLEDGED to notificationItem.acknowledge,
                    NotificationItem.COLUMN_SYNC to notificationItem.isSynced
            )
                    .whereArgs("${TripUpdate.COLUMN_ID} = {id}", "id" to notificationItem.id!!)
                    .exec()
        }
    }

    /**
     * Returns null when no profile has been stored. parseOpt rejects a cursor with more than one
     * row, which store prevents by deleting before it inserts.
     */
    fun getAccountProfile(): AccountProfile? {
        return context.getDatabase().use {
            select(AccountProfile.TABLE_NAME)
                    .exec {
                        parseOpt(classParser<AccountProfile>())
                    }
        }
    }

    /**
     * Same single-row read as getAccountProfile; it relies on storeAccountStatus clearing the
     * table before each insert.
     */
    fun getAccountStatus(): AccountStatus? {
        return context.getDatabase().use {
            select(AccountStatus.TABLE_NAME)
                    .exec {
                        parseOpt(classParser<AccountStatus>())
                    }
        }
    }

    /**
     * Returns every stored notification, or an empty list when the table is empty.
     */
    fun getNotifications(): List<NotificationItem> {
        return context.getDatabase().use {
            select(NotificationItem.TABLE_NAME)
                    .exec {
                        parseList(classParser<NotificationItem>())
                    }
        }
    }

    /**
     * Returns the notifications whose sync flag is stored as false, as written by
     * storeNotification or updateNotification from the item's isSynced.
     */
    fun getUnsyncedNotifications(): List<NotificationItem> {
        return context.getDatabase().use {
            select(NotificationItem.TABLE_NAME)
                    .whereArgs("${NotificationItem.COLUMN_SYNC} = {sync}", "sync" to false)
                    .exec {
                        parseList(classParser<NotificationItem>())
                    }
        }
    }

    /**
     * A getter, not a cached value: each access runs a fresh query for rows whose viewed flag is
     * false.
     */
    val unreadnotification: List<NotificationItem> get() {
        return context.getDatabase().use {
            select(NotificationItem.TABLE_NAME)
                    .whereArgs("${NotificationItem.COLUMN_VIEWED} = {viewed}", "viewed" to false)
                    .exec {
                        parseList(classParser<NotificationItem>())
                    }
        }
    }

    /**
     * Deletes all trips and then all POIs. Only the POI delete count is returned, because the
     * block yields its last expression and the Trip count is dropped.
     */
    open fun clearStorage(): Int {
        return context.getDatabase().use {
            this.delete(Trip.TABLE_NAME)
            this.delete(POI.TABLE_NAME)
        }
    }

    /**
     * Single-row replace like store: clearing the table first lets getAccountStatus read it with
     * parseOpt. Returns the new row id.
     */
    fun storeAccountStatus(accountStatus: AccountStatus): Long {
        return context.getDatabase().use {
            // remove all existing data
            this.delete(AccountStatus.TABLE_NAME)
            insert(
                    AccountStatus.TABLE_NAME,
                    AccountStatus.COLUMN_STAGED to accountStatus.stage,
                    AccountStatus.COLUMN_FIRSTNAME to accountStatus.firstname,
                    AccountStatus.COLUMN_HAS_READ_SOCIAL to accountStatus.hasReadSocialTerms,
                    AccountStatus.COLUMN_HAS_READ_TERMS to accountStatus.hasReadTerms,
                    AccountStatus.COLUMN_CAN_PREVIEW to accountStatus.canPreview,
                    AccountStatus.COLUMN_CAN_DEBUG to accountStatus.canDebug,
                    AccountStatus.COLUMN_POI_ENABLED to accountStatus.poiEnabled,
                    AccountStatus.COLUMN_CAN_PREVIEW to accountStatus.canPreview,
                    AccountStatus.COLUMN_CAN_SELECT_TRIP to accountStatus.canSelectTrip,
                    AccountStatus.COLUMN_SUCCESS to accountStatus.success,
                    AccountStatus.COLUMN_CODE to accountStatus.code,
                    AccountStatus.COLUMN_MESSAGE to accountStatus.message,
                    AccountStatus.COLUMN_EMAILVERIFIED to accountStatus.emailVerified
            )
        }
    }

    /**
     * Appends a recipient without clearing the table, so several recipients can be stored at once.
     * They are removed through deleteEmail or deleteAllEmail.
     */
    fun storeEmailRecipient(emailRecipient: EmailRecipient): Long {
        return context.getDatabase().use {
            insert(
                    EmailRecipient.TABLE_NAME,
                    EmailRecipient.COLUMN_ID to emailRecipient.id,
                    EmailRecipient.COLUMN_EMAIL to emailRecipient.email,
                    EmailRecipient.COLUMN_SUBSCRIBED to emailRecipient.isSubscribed
            )
        }
    }

    /**
     * Returns how many recipient rows were removed, which is 0 on an empty table.
     */
    fun deleteAllEmail(): Int {
        return context.getDatabase().use {
            this.delete(EmailRecipient.TABLE_NAME)
        }
    }

    /**
     * Clears every notification and returns the count. After this, storeNotification inserts every
     * id afresh instead of updating it.
     */
    fun deleteAllNotification(): Int {
        return context.getDatabase().use {
            this.delete(NotificationItem.TABLE_NAME)
        }
    }

    /**
     * Deletes the recipients whose id matches and returns how many were removed; it returns 0 when
     * none do.
     */
    fun deleteEmail(id: String): Int {
        return context.getDatabase().use {
            this.delete(EmailRecipient.TABLE_NAME, "${EmailRecipient.COLUMN_ID} = {id}", "id" to id)
        }
    }

    /**
     * Returns every stored recipient, or an empty list when none have been stored.
     */
    fun findAllEmails(): List<EmailRecipient> {
        return context.getDatabase().use {
            select(EmailRecipient.TABLE_NAME)
                    .exec {
                        parseList(classParser<EmailRecipient>())
                    }
        }
    }

    /**
     * The lookup storeNotification uses to choose between insert and update. Returns null for an
     * unknown id.
     */
    fun findNotification(id: String): NotificationItem? {
        return context.getDatabase().use {
            select(NotificationItem.TABLE_NAME)
                    .whereArgs("${NotificationItem.COLUMN_ID} = {id}", "id" to id)
                    .exec {
                        parseOpt(classParser<NotificationItem>())
                    }
        }
    }

    /**
     * Returns null when no recipient has this id.
     */
    fun findEmail(id: String): EmailRecipient? {
        return context.getDatabase().use {
            select(EmailRecipient.TABLE_NAME)
                    .whereArgs("${EmailRecipient.COLUMN_ID} = {id}", "id" to id)
                    .exec {
                        parseOpt(classParser<EmailRecipient>())
                    }
        }
    }

    /**
     * Keeps a single startup response: the previous row is deleted before the new one is inserted,
     * so getStartupResponse reads at most one row. Returns the inserted row id.
     */
    fun storeStartupResponse(response: StartupResponse): Long {
        return context.getDatabase().use {
            // Delete previous version and save current one
            this.delete(StartupResponse.TABLE_NAME)
            Log.d(context, "StartupMessage", "Saving data for startup response")
            insert(
                    StartupResponse.TABLE_NAME,
                    StartupResponse.COLUMN_LOGOUT to response.logout,
                    StartupResponse.COLUMN_DISABLEADDBOOKING to response.disableAddBooking,
                    StartupResponse.COLUMN_DISABLEALWAYS to response.displayAlways,
                    StartupResponse.COLUMN_DISPLAYCOUNT to response.displayCount,
                    StartupResponse.COLUMN_DISPLAYFREQUENCY to response.displayFrequency,
                    StartupResponse.COLUMN_TITLE to response.title,
                    StartupResponse.COLUMN_MESSAGE to response.message,
                    StartupResponse.COLUMN_BOOKING_MESSAGE to response.disableAddBookingMessage,
                    StartupResponse.COLUMN_UPDATEURL to response.updateUrl,
                    StartupResponse.COLUMN_MOREINFOURL to response.moreInforUrl,
                    StartupResponse.COLUMN_DISPLAYEDCOUNT to response.displayedCount,
                    StartupResponse.COLUMN_LASTDISPLAYED to response.lastDisplayed
            )
        }
    }

    /**
     * Returns null until storeStartupResponse has run at least once.
     */
    fun getStartupResponse(): StartupResponse? {
        return context.getDatabase().use {
            select(StartupResponse.TABLE_NAME)
                    .exec {
                        parseOpt(classParser<StartupResponse>())
                    }
        }
    }

    /**
     * Updates the display bookkeeping (displayedCount and lastDisplayed) and the message on the
     * row identified by autoId, and returns the number of rows changed. autoId must be set, or !!
     * throws before the update runs.
     */
    fun updateStartupResponse(response: StartupResponse): Int {
        return context.getDatabase().use {
            Log.d(context, "StartupMessage", "Updating data for startup response")
            this.update(
                    StartupResponse.TABLE_NAME,
                    StartupResponse.COLUMN_DISPLAYEDCOUNT to response.displayedCount,
                    StartupResponse.COLUMN_LASTDISPLAYED to response.lastDisplayed,
                    StartupResponse.COLUMN_MESSAGE to response.message
            ).whereArgs("${StartupResponse.COLUMN_ID} = {id}", "id" to response.autoId!!)
                    .exec()
        }
    }
}
