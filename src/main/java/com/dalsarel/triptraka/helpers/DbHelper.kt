/*
 * Defines the SQLite schema for the app's local store of trips, trip statuses, GPS devices, points
 * of interest, trip updates, FAQs, feature content, account data, notifications, upload progress,
 * email templates and startup responses, and migrates older copies of it on the device. A new
 * database goes through onCreate, which builds every table at its current shape and then adds a
 * few trip columns with ALTER TABLE. An existing database at a lower version goes through
 * onUpgrade, which runs, oldest first, every migration step whose threshold is above the stored
 * version. The last step calls addColumnsIfNotExist, which reads the live table before altering
 * it, so it adds only the columns that are missing.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.models.EmailTemplate
import com.dalsarel.triptraka.models.Faqs
import com.dalsarel.triptraka.models.FeaturesContent
import com.dalsarel.triptraka.models.FileUploadProgress
import com.dalsarel.triptraka.models.GPSDevice
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.StartupResponse
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripStatus
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.REAL
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

/**
 * The helper passes schema version 81 to Anko, and the platform compares it with the version
 * stored in the file to choose between onCreate and onUpgrade. Raising it needs a matching
 * oldVersion block in onUpgrade and the same change in onCreate, because a new install never runs
 * the migrations and an upgraded one never runs onCreate. The caller supplies the file name, and
 * the cursor factory is null, so the default cursor is used.
 */
open class DbHelper (ctx: Context, dbName: String) : ManagedSQLiteOpenHelper(ctx, dbName, null, 81) {
    /**
     * This runs only for a database with no schema yet, and it must produce the same tables that a
     * device reaches through all the onUpgrade steps. Each createTable passes true for its
     * if-not-exists flag, so a table that already exists is skipped and raises no error.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Trips are keyed by a TEXT id, not a generated integer, so every insert must supply the
        // id. SQLite has no boolean type, so flag-like columns such as
        // COLUMN_CAN_SEND_TRIP_UPDATES are declared INTEGER.
        db.createTable(Trip.TABLE_NAME, true,
                Trip.COLUMN_ID to TEXT + PRIMARY_KEY,
                Trip.COLUMN_NAME to TEXT,
                Trip.COLUMN_DESCRIPTION to TEXT,
                Trip.COLUMN_START_DATE to TEXT,
                Trip.COLUMN_END_DATE to TEXT,
                Trip.COLUMN_CAN_SEND_TRIP_UPDATES to INTEGER,
                Trip.COLUMN_SHARE_LINK to TEXT,
                Trip.COLUMN_SHARE_MAP_LINK to TEXT,
                Trip.COLUMN_SHARE_GRID_LINK to TEXT,
                Trip.COLUMN_SHARE_PING_LINK to TEXT,
                Trip.COLUMN_POI_GEO_JSON to TEXT,
                Trip.COLUMN_CODE to TEXT,
                Trip.COLUMN_PUBLISHED to TEXT,
                Trip.COLUMN_START_TIMEZONE to TEXT,
                Trip.COLUMN_END_TIMEZONE to TEXT,
                Trip.COLUMN_GPS_ID to TEXT,
                Trip.COLUMN_LAST_MODIFIED to TEXT,
                Trip.COLUMN_LAST_CHECK to TEXT,
                Trip.COLUMN_LAST_FEATURE_CHECK to TEXT,
                Trip.COLUMN_POSTCARD_LANDSCAPE_ID_HTML to TEXT,
                Trip.COLUMN_POSTCARD_PORTRAIT_ID_HTML to TEXT)

        // Each trip id has at most one status row, since the id is the TEXT primary key. The same
        // column list is repeated in the version-60 upgrade step, and the two copies must stay in
        // step.
        db.createTable(TripStatus.TABLE_NAME, true,
                TripStatus.COLUMN_ID to TEXT + PRIMARY_KEY,
                TripStatus.COLUMN_LAST_CHECKED to TEXT,
                TripStatus.COLUMN_LAST_MODIFIED to TEXT,
                TripStatus.COLUMN_SHOW_ACTIVITY_SELECT to INTEGER,
                TripStatus.COLUMN_HIDE_ITINERARY to INTEGER,
                TripStatus.COLUMN_HIDE_ITINERARY_MESSAGE to TEXT,
                TripStatus.COLUMN_ON_MESSAGE_CONTINUE to INTEGER,
                TripStatus.COLUMN_SHOW_QUESTIONNAIRE to INTEGER,
                TripStatus.COLUMN_NO_QUESTIONNAIRE_MESSAGE to TEXT,
                TripStatus.COLUMN_QUESTIONNAIRE_URL to TEXT,
                TripStatus.COLUMN_CABIN_DETAILS_URL to TEXT,
                TripStatus.COLUMN_QUESTIONNAIRE_ENABLED to INTEGER,
                TripStatus.COLUMN_ACTIVITY_SELECT_URL to TEXT,
                TripStatus.COLUMN_ACTIVITY_SELECT_ENABLED to INTEGER,
                TripStatus.COLUMN_SURVEY_ID to TEXT,
                TripStatus.COLUMN_SURVEY_VERSION to INTEGER,
                TripStatus.COLUMN_ONLINE_CHECKIN_COMPLETED to INTEGER,
                TripStatus.COLUMN_POLLING_FREQUENCY to INTEGER)

        db.createTable(GPSDevice.TABLE_NAME, true,
                GPSDevice.COLUMN_ID to TEXT + PRIMARY_KEY,
                GPSDevice.COLUMN_NAME to TEXT,
                GPSDevice.COLUMN_OPERATOR_ID to TEXT,
                GPSDevice.COLUMN_IMAGE to TEXT,
                GPSDevice.COLUMN_SERVER_URL to TEXT,
                GPSDevice.COLUMN_COMNFIRMATION_URL to TEXT,
                GPSDevice.COLUMN_ALLOW_HIRES to INTEGER,
                GPSDevice.COLUMN_LOWRES_MAX to INTEGER)

        // POI rows get a generated INTEGER id. COLUMN_TRIP_ID and COLUMN_POI_ID are plain TEXT
        // with no foreign key or uniqueness constraint, so the schema does not stop duplicate
        // pairs. Latitude and longitude are REAL.
        db.createTable(POI.TABLE_NAME, true,
                POI.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                POI.COLUMN_TRIP_ID to TEXT,
                POI.COLUMN_POI_ID to TEXT,
                POI.COLUMN_NAME to TEXT,
                POI.COLUMN_IMAGE to TEXT,
                POI.COLUMN_DATE to TEXT,
                POI.COLUMN_DESCRIPTION to TEXT,
                POI.COLUMN_DAY to INTEGER,
                POI.COLUMN_LAT to REAL,
                POI.COLUMN_LONG to REAL,
                POI.COLUMN_THUMBNAIL to TEXT,
                POI.COLUMN_DESTINATIONMAP to TEXT,
                POI.COLUMN_DESTINATIONMAP_THUMBNAIL to TEXT
        )

        // Updates get a generated INTEGER id and point to their trip only through the
        // unconstrained COLUMN_TRIP_ID. The last four columns here are the ones that the version
        // 67, 68 and 81 upgrade steps add to older databases.
        db.createTable(TripUpdate.TABLE_NAME, true,
                TripUpdate.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                TripUpdate.COLUMN_TRIP_ID to TEXT,
                TripUpdate.COLUMN_PHOTO_ID to INTEGER,
                TripUpdate.COLUMN_MESSAGE to TEXT,
                TripUpdate.COLUMN_SHORT_MESSAGE to TEXT,
                TripUpdate.COLUMN_IMAGE to TEXT,
                TripUpdate.COLUMN_LOCAL_IMAGE to TEXT,
                TripUpdate.COLUMN_LOW_RES_IMAGE to TEXT,
                TripUpdate.COLUMN_SHARE_LINK to TEXT,
                TripUpdate.COLUMN_LATITUDE to REAL,
                TripUpdate.COLUMN_LONGITUDE to REAL,
                TripUpdate.COLUMN_PLATFORM to TEXT,
                TripUpdate.COLUMN_TIMESTAMP to TEXT,
                TripUpdate.COLUMN_IMAGE_TIMESTAMP to TEXT,
                TripUpdate.COLUMN_SYNC_ID to TEXT,
                TripUpdate.COLUMN_VISIBLE to INTEGER,
                TripUpdate.COLUMN_COLLAGE to INTEGER,
                TripUpdate.COLUMN_SYNC_STATUS to INTEGER,
                TripUpdate.COLUMN_FLAG to INTEGER,
                TripUpdate.COLUMN_EMAILS to TEXT,
                TripUpdate.COLUMN_ALLOW_SHARE_LINK to INTEGER,
                TripUpdate.COLUMN_COMPANY_MARKETING to INTEGER,
                TripUpdate.COLUMN_COMPANY_MARKETING_FLAG to INTEGER,
                TripUpdate.COLUMN_UPLOAD_TRY_COUNT to INTEGER,
                TripUpdate.COLUMN_UPLOAD_CHUNK_COUNT to INTEGER,
                TripUpdate.COLUMN_CHUNK_CURRENTUPLOADED to TEXT,
                TripUpdate.COLUMN_TOTAL_CHUNK to INTEGER,
                TripUpdate.COLUMN_IMAGE_EXIF to TEXT,
                TripUpdate.COLUMN_ALLOW_GROUP_ALBUM to INTEGER,
                TripUpdate.COLUMN_IS_OWN_UPDATE to INTEGER,
            TripUpdate.COLUMN_REACTIONS to INTEGER,
            TripUpdate.COLUMN_IS_REACTED to INTEGER)

        db.createTable(Faqs.TABLE_NAME, true,
                Faqs.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                Faqs.COLUMN_QUESTION to TEXT,
                Faqs.COLUMN_ANSWER to TEXT,
                Faqs.COLUMN_DATE to TEXT
        )

        // COLUMN_POSTCARDCAPTION has no default here, while the version-24 step adds it with
        // DEFAULT 1. On a new install, a row inserted without that column reads NULL.
        db.createTable(FeaturesContent.TABLE_NAME, true,
                FeaturesContent.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                FeaturesContent.COLUMN_PROMOTION_CODE to INTEGER,
                FeaturesContent.COLUMN_SHOW_EMAIL_TERMS to INTEGER,
                FeaturesContent.COLUMN_FACEBOOK_SHARE to INTEGER,
                FeaturesContent.COLUMN_PRIVACY_POLICY to TEXT,
                FeaturesContent.COLUMN_EMAIL_TERMS to TEXT,
                FeaturesContent.COLUMN_ACCOUNT_TERMS to TEXT,
                FeaturesContent.COLUMN_ABOUT_CONTENT to TEXT,
                FeaturesContent.COLUMN_CONNECTION_PING to TEXT,
                FeaturesContent.COLUMN_APPSUPPORTEMAIL to TEXT,
                FeaturesContent.COLUMN_POSTCARDCAPTION to INTEGER,
                FeaturesContent.COLUMN_SHARECOMPANYCONTENT to TEXT,
                FeaturesContent.COLUMN_TOURCONFIRMDELETION to TEXT,
                FeaturesContent.COLUMN_TOURDELETION_IMAGEEXISTS to TEXT,
                FeaturesContent.COLUMN_ADDBOOKING_PAGENOTE to TEXT,
                FeaturesContent.COLUMN_DAYPLANNER_PREACTIVE_MESSAGE to TEXT,
                FeaturesContent.COLUMN_PRIVACY_POLICY_URL to TEXT
        )

        db.createTable(AccountProfile.TABLE_NAME, true,
                AccountProfile.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                AccountProfile.COLUMN_FNAME to TEXT,
                AccountProfile.COLUMN_LNAME to TEXT,
                AccountProfile.COLUMN_EMAIL to TEXT
        )

        // This is the only table here with no PRIMARY KEY, so rows with the same COLUMN_ID can be
        // inserted more than once.
        db.createTable(EmailRecipient.TABLE_NAME, true,
                EmailRecipient.COLUMN_ID to TEXT,
                EmailRecipient.COLUMN_EMAIL to TEXT,
                EmailRecipient.COLUMN_SUBSCRIBED to INTEGER
        )

        db.createTable(AccountStatus.TABLE_NAME, true,
                AccountStatus.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                AccountStatus.COLUMN_STAGED to INTEGER,
                AccountStatus.COLUMN_FIRSTNAME to TEXT,
                AccountStatus.COLUMN_HAS_READ_SOCIAL to INTEGER,
                AccountStatus.COLUMN_HAS_READ_TERMS to INTEGER,
                AccountStatus.COLUMN_CAN_PREVIEW to INTEGER,
                AccountStatus.COLUMN_CAN_DEBUG to INTEGER,
                AccountStatus.COLUMN_POI_ENABLED to INTEGER,
                AccountStatus.COLUMN_CAN_SELECT_TRIP to INTEGER,
                AccountStatus.COLUMN_SUCCESS to INTEGER,
                AccountStatus.COLUMN_CODE to TEXT,
                AccountStatus.COLUMN_MESSAGE to TEXT,
                AccountStatus.COLUMN_EMAILVERIFIED to INTEGER
        )

        db.createTable(NotificationItem.TABLE_NAME, true,
                NotificationItem.COLUMN_ID to TEXT + PRIMARY_KEY,
                NotificationItem.COLUMN_MESSAGE to TEXT,
                NotificationItem.COLUMN_VIEWED to INTEGER,
                NotificationItem.COLUMN_DATE to TEXT,
                NotificationItem.COLUMN_REQUIRE to INTEGER,
                NotificationItem.COLUMN_ACKNOWLEDGED to INTEGER,
                NotificationItem.COLUMN_IMPORTANT to INTEGER,
                NotificationItem.COLUMN_SYNC to INTEGER,
                NotificationItem.COLUMN_SURVEYID to TEXT,
                NotificationItem.COLUMN_TRIPID to TEXT
        )

        // Here the progress column is INTEGER, while the oldVersion 1 step creates the same table
        // with a REAL progress column. Its declared type therefore depends on which path created
        // the database.
        db.createTable(FileUploadProgress.TABLE_NAME, true,
                FileUploadProgress.COLUMN_ID to TEXT + PRIMARY_KEY,
                FileUploadProgress.COLUMN_PROGRESS to INTEGER
        )

        db.createTable(EmailTemplate.TABLE_NAME, true,
                EmailTemplate.COLUMN_ID to TEXT + PRIMARY_KEY,
                EmailTemplate.COLUMN_HTML to TEXT,
                EmailTemplate.COLUMN_LAST_MODIFIED to TEXT,
                EmailTemplate.COLUMN_LAST_CHECK to TEXT
        )

        db.createTable(StartupResponse.TABLE_NAME, true,
                StartupResponse.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                StartupResponse.COLUMN_LOGOUT to INTEGER,
                StartupResponse.COLUMN_DISABLEADDBOOKING to INTEGER,
                StartupResponse.COLUMN_DISABLEALWAYS to INTEGER,
                StartupResponse.COLUMN_DISPLAYCOUNT to INTEGER,
                StartupResponse.COLUMN_DISPLAYFREQUENCY to INTEGER,
                StartupResponse.COLUMN_TITLE to TEXT,
                StartupResponse.COLUMN_MESSAGE to TEXT,
                StartupResponse.COLUMN_BOOKING_MESSAGE to TEXT,
                StartupResponse.COLUMN_UPDATEURL to TEXT,
                StartupResponse.COLUMN_MOREINFOURL to TEXT,
                StartupResponse.COLUMN_DISPLAYEDCOUNT to INTEGER,
                StartupResponse.COLUMN_LASTDISPLAYED to TEXT
        )


        // These statements must run after the Trip table above exists. Each one throws a
        // duplicate-column SQLiteException if its column also appears in that createTable list.
        // With DEFAULT 0, an insert that leaves out the column stores 0 instead of NULL.
        db.execSQL("ALTER TABLE ${Trip.TABLE_NAME} ADD " +
                "${Trip.COLUMN_ISHIDDEN} " +
                "INT DEFAULT 0;")

        db.execSQL("ALTER TABLE ${Trip.TABLE_NAME} ADD " +
                "${Trip.COLUMN_ISLOADCOMPLETED} " +
                "INT DEFAULT 0;")
        db.execSQL("ALTER TABLE ${Trip.TABLE_NAME} ADD " +
                "${POI.COLUMN_IMAGE} TEXT")

        db.execSQL("ALTER TABLE ${Trip.TABLE_NAME} ADD " +
                "${POI.COLUMN_THUMBNAIL} TEXT")


    }

    /**
     * The platform calls this when the stored version is below 81 and runs it in one transaction.
     * If any step throws, all steps roll back, the stored version stays the same, and the next
     * open retries from the same oldVersion. The blocks are independent ifs, so every step whose
     * threshold is above oldVersion runs, in order. A database at version 19 runs the 20, 21, 24,
     * 32, 38, 41, 47, 51, 60, 67, 68, 70 and 81 steps. A plain ALTER TABLE throws if its column
     * already exists.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        // Only forward migrations are handled; an equal or lower newVersion leaves the schema
        // untouched.
        if (newVersion > oldVersion) {
            // This is an exact match, unlike the less-than checks below, so only a database stored
            // at version 1 gets the table from this block.
            if (oldVersion == 1) {
                db.createTable(FileUploadProgress.TABLE_NAME, true,
                        FileUploadProgress.COLUMN_ID to TEXT + PRIMARY_KEY,
                        FileUploadProgress.COLUMN_PROGRESS to REAL
                )
            }
            // DEFAULT 0 fills the new column for every existing trip row, so those rows read 0
            // instead of NULL.
            if (oldVersion < 3) {
                // print writes to standard output, not through the Android Log API.
                print("UPGRADING DB 3")
                db.execSQL("ALTER TABLE ${Trip.TABLE_NAME} ADD " +
                        "${Trip.COLUMN_ISHIDDEN} " +
                        "INT DEFAULT 0;")
            }
            if (oldVersion < 16) {
                print("UPGRADING DB 16")
                // No default is given, so existing notification rows read NULL in the new trip id
                // column.
                db.execSQL("ALTER TABLE ${NotificationItem.TABLE_NAME} ADD ${NotificationItem.COLUMN_TRIPID} TEXT;")
            }
            /*
            database upgrade for thumbnail column to trip poi table
             */
            if (oldVersion < 20){
            //adding thumbnail columns to table
                db.execSQL("ALTER TABLE ${POI.TABLE_NAME} ADD " +
                       "${POI.COLUMN_THUMBNAIL} TEXT")
            }
            // SQLite's ALTER TABLE adds one column per statement, so two calls are needed. If the
            // second throws, the transaction also undoes the first.
            if(oldVersion < 21) {
                //add image and thumbnail column to trip table
                db.execSQL(
                    "ALTER TABLE ${Trip.TABLE_NAME} ADD ${Trip.COLUMN_IMAGE} TEXT")
                db.execSQL("ALTER TABLE ${Trip.TABLE_NAME} ADD " +
                        "${Trip.COLUMN_THUMBNAIL} TEXT")
            }
            // DEFAULT 1 gives every existing feature row 1 in the new column, which differs from
            // what a new install's table stores on insert.
            if(oldVersion < 24) {
                //add postcard caption toggle to featurescontent table
                db.execSQL("ALTER TABLE ${FeaturesContent.TABLE_NAME} ADD " +
                        "${FeaturesContent.COLUMN_POSTCARDCAPTION} " +
                        "INT DEFAULT 1;")
            }


            //share company data upgrade
            if(oldVersion < 32){
                db.execSQL("ALTER TABLE ${FeaturesContent.TABLE_NAME} ADD ${FeaturesContent.COLUMN_SHARECOMPANYCONTENT} TEXT")
            }

            if(oldVersion < 38){
                print("UPGRADING DB 38")
                db.execSQL("ALTER TABLE ${FeaturesContent.TABLE_NAME} ADD ${FeaturesContent.COLUMN_TOURCONFIRMDELETION} TEXT")
                db.execSQL("ALTER TABLE ${FeaturesContent.TABLE_NAME} ADD ${FeaturesContent.COLUMN_TOURDELETION_IMAGEEXISTS} TEXT")
            }


            if(oldVersion < 41){
                print("UPGRADING DB 41")
                db.execSQL("ALTER TABLE ${POI.TABLE_NAME} ADD ${POI.COLUMN_DESTINATIONMAP} TEXT")
                db.execSQL("ALTER TABLE ${POI.TABLE_NAME} ADD ${POI.COLUMN_DESTINATIONMAP_THUMBNAIL} TEXT")
            }


            if(oldVersion < 47){
                print("UPGRADING DB 47")
                db.execSQL("ALTER TABLE ${FeaturesContent.TABLE_NAME} ADD ${FeaturesContent.COLUMN_ADDBOOKING_PAGENOTE} TEXT")

            }

            if(oldVersion < 51){
                print("UPGRADING DB 51")
                db.execSQL("ALTER TABLE ${FeaturesContent.TABLE_NAME} ADD ${FeaturesContent.COLUMN_DAYPLANNER_PREACTIVE_MESSAGE} TEXT")

            }


            if(oldVersion < 60){
                // The if-not-exists flag makes this a no-op where the table already exists.
                // Otherwise it creates the table empty, with the same columns as onCreate.
                db.createTable(TripStatus.TABLE_NAME, true,
                        TripStatus.COLUMN_ID to TEXT + PRIMARY_KEY,
                        TripStatus.COLUMN_LAST_CHECKED to TEXT,
                        TripStatus.COLUMN_LAST_MODIFIED to TEXT,
                        TripStatus.COLUMN_SHOW_ACTIVITY_SELECT to INTEGER,
                        TripStatus.COLUMN_HIDE_ITINERARY to INTEGER,
                        TripStatus.COLUMN_HIDE_ITINERARY_MESSAGE to TEXT,
                        TripStatus.COLUMN_ON_MESSAGE_CONTINUE to INTEGER,
                        TripStatus.COLUMN_SHOW_QUESTIONNAIRE to INTEGER,
                        TripStatus.COLUMN_NO_QUESTIONNAIRE_MESSAGE to TEXT,
                        TripStatus.COLUMN_QUESTIONNAIRE_URL to TEXT,
                        TripStatus.COLUMN_CABIN_DETAILS_URL to TEXT,
                        TripStatus.COLUMN_QUESTIONNAIRE_ENABLED to INTEGER,
                        TripStatus.COLUMN_ACTIVITY_SELECT_URL to TEXT,
                        TripStatus.COLUMN_ACTIVITY_SELECT_ENABLED to INTEGER,
                        TripStatus.COLUMN_SURVEY_ID to TEXT,
                        TripStatus.COLUMN_SURVEY_VERSION to INTEGER,
                        TripStatus.COLUMN_ONLINE_CHECKIN_COMPLETED to INTEGER,
                        TripStatus.COLUMN_POLLING_FREQUENCY to INTEGER)
            }

            // This ALTER and the three in the version-68 step assume their columns are absent. The
            // version-81 step adds the same four columns again, but only where they are still
            // missing.
            if(oldVersion < 67){
                db.execSQL("ALTER TABLE ${TripUpdate.TABLE_NAME} ADD ${TripUpdate.COLUMN_ALLOW_GROUP_ALBUM} INT")
            }

            if(oldVersion < 68) {
                db.execSQL("ALTER TABLE ${TripUpdate.TABLE_NAME} ADD ${TripUpdate.COLUMN_IS_OWN_UPDATE} INT")
                db.execSQL("ALTER TABLE ${TripUpdate.TABLE_NAME} ADD ${TripUpdate.COLUMN_REACTIONS} INT")
                db.execSQL("ALTER TABLE ${TripUpdate.TABLE_NAME} ADD ${TripUpdate.COLUMN_IS_REACTED} INT")
            }

            if(oldVersion < 70){
                db.execSQL("ALTER TABLE ${FeaturesContent.TABLE_NAME} ADD ${FeaturesContent.COLUMN_PRIVACY_POLICY_URL} TEXT")
            }

            if(oldVersion < 81){
                addColumnsIfNotExist(
                    db, TripUpdate.TABLE_NAME, listOf(
                        TripUpdate.COLUMN_ALLOW_GROUP_ALBUM to "INT",
                        TripUpdate.COLUMN_IS_OWN_UPDATE to "INT",
                        TripUpdate.COLUMN_REACTIONS to "INT",
                        TripUpdate.COLUMN_IS_REACTED to "INT"
                    )
                )
            }
        }

    }

    /**
     * This reads the table's column names once, then issues one ALTER TABLE ADD COLUMN for each
     * requested pair whose name is not among them, and nothing for an empty list. Names are
     * matched by exact, case-sensitive comparison, while SQLite treats column names
     * case-insensitively. A requested name that differs only in case from an existing one is
     * therefore not matched, and its ALTER fails. The set is not updated after each ALTER, so a
     * name listed twice is added once and then fails on its second ALTER.
     */
    fun addColumnsIfNotExist(
        db: SQLiteDatabase,
        tableName: String,
        columns: List<Pair<String, String>> // (columnName, columnType)
    ) {
        val cursor = db.rawQuery("PRAGMA table_info($tableName)", null)
        val existingColumns = mutableSetOf<String>()

        // use closes the cursor even if reading throws, and it does so before any ALTER runs.
        cursor.use {
            while (it.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException, instead of returning -1,
                // if the result has no name column.
                val name = it.getString(it.getColumnIndexOrThrow("name"))
                existingColumns.add(name)
            }
        }

        // The type string is added to the statement unchanged: COLUMN_REACTIONS to "INT" gives
        // ALTER TABLE with ADD COLUMN, then that column name, then INT.
        for ((columnName, columnType) in columns) {
            if (!existingColumns.contains(columnName)) {
                // If the type string has no DEFAULT, existing rows read NULL in the new column.
                db.execSQL("ALTER TABLE $tableName ADD COLUMN $columnName $columnType")
            }
        }
    }

}
