/*
 * Builds and migrates the app's SQLite schema on top of DbHelper. On a fresh database, onCreate
 * makes every table in its latest form. On an existing database, onUpgrade moves it forward
 * through numbered steps that add columns, empty tables or create tables an older version lacked.
 * A fresh install and an upgraded one must end with the same columns, so a new column goes both
 * into onCreate and into a new step at the end of onUpgrade. One shared helper comes from
 * Instance, and the Context.database property reaches it under a fixed database name.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.Booking
import com.dalsarel.triptraka.models.CruiseInfo
import com.dalsarel.triptraka.models.DailyCruiser
import com.dalsarel.triptraka.models.Duration
import com.dalsarel.triptraka.models.FeatureButtonData
import com.dalsarel.triptraka.models.GuestDoc
import com.dalsarel.triptraka.models.ItemSelectedOptions
import com.dalsarel.triptraka.models.Offer
import com.dalsarel.triptraka.models.POIMapResult
import com.dalsarel.triptraka.models.SurveyItemResponse
import com.dalsarel.triptraka.models.SurveyResponse
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.models.WaiverResponse

import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.DEFAULT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

/**
 * ctx and dbName go straight to DbHelper; the companion keeps a single instance so that every
 * caller works on the same helper.
 */
class BrDBHelper(ctx: Context, dbName: String) : DbHelper(ctx, dbName) {
    companion object {
        /**
         * Stays null until the first Instance call and is never reset in this class, so the helper
         * lives as long as the class is loaded.
         */
        private var instance: BrDBHelper? = null

        @Synchronized
        fun Instance(context: Context, dbName: String): BrDBHelper {
            if (instance == null) {
                instance = BrDBHelper(context, dbName)
            }
            // The !! cannot fail here, because the check above filled the field under the same
            // lock.
            return instance!!
        }
    }

    /**
     * Each createTable passes true as ifNotExists, so a table that already exists is left as it is
     * rather than raising an error. Every column that the upgrade steps add must also be listed
     * here, because a fresh database never runs those steps.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Any tables DbHelper sets up itself are created before the ones below.
        super.onCreate(db)
        // Columns appear in the same order the upgrade steps build them: first the 20 columns that
        // the oldVersion < 6 step rebuilds, then NOTIFY and NOTIFYREPEATLIMIT (< 7), and so on up
        // to SHARED_ALBUM_MESSAGE (< 79). A fresh table and an upgraded one therefore have the
        // same layout. AUTOINCREMENT keeps SQLite from reusing an id after rows are deleted.
        // REMINDER_ENABLED is the only column here with a default, which is 0.
        db.createTable(FeatureButtonData.TABLE_NAME,true
                ,FeatureButtonData.COLUMN_ID to INTEGER + PRIMARY_KEY+ AUTOINCREMENT
                ,FeatureButtonData.COLUMN_TRIP_ID to TEXT
                ,FeatureButtonData.COLUMN_KEY to TEXT
                ,FeatureButtonData.COLUMN_TITLE to TEXT
                ,FeatureButtonData.COLUMN_ENABLED to INTEGER
                ,FeatureButtonData.COLUMN_ACTIVE to INTEGER
                ,FeatureButtonData.COLUMN_URL to TEXT
                ,FeatureButtonData.COLUMN_ERRORMESSAGE to TEXT
                ,FeatureButtonData.COLUMN_ERRORTITLE to TEXT
                ,FeatureButtonData.COLUMN_INACTIVEMESSAGE to TEXT
                ,FeatureButtonData.COLUMN_INACTIVETITLE to TEXT
                ,FeatureButtonData.COLUMN_ONSHOWMESSAGE to TEXT
                ,FeatureButtonData.COLUMN_COMPLETEDMESSAGE to TEXT
                ,FeatureButtonData.COLUMN_DONT_SHOW to INTEGER
                ,FeatureButtonData.COLUMN_SURVEYID to TEXT
                ,FeatureButtonData.COLUMN_ACTIVESTARTUTC to TEXT
                ,FeatureButtonData.COLUMN_ACTIVEENDUTC to TEXT
                ,FeatureButtonData.COLUMN_MENUITEMHOME to INTEGER
                ,FeatureButtonData.COLUMN_MENUITEMSLIDE to INTEGER
                ,FeatureButtonData.COLUMN_ONMESSAGECONTINUE to INTEGER
                ,FeatureButtonData.COLUMN_NOTIFY to INTEGER
                ,FeatureButtonData.COLUMN_NOTIFYREPEATLIMIT to INTEGER
                ,FeatureButtonData.COLUMN_PREMESSAGE to TEXT
                ,FeatureButtonData.COLUMN_PRETITLE to TEXT
                ,FeatureButtonData.COLUMN_POSTMESSAGE to TEXT
                ,FeatureButtonData.COLUMN_POSTTITLE to TEXT
                ,FeatureButtonData.COLUMN_INBROWSER to INTEGER
                ,FeatureButtonData.COLUMN_CRUISE_URL to TEXT
                ,FeatureButtonData.COLUMN_REGION_URL to TEXT
                ,FeatureButtonData.COLUMN_CRUISE_TAB to TEXT
                ,FeatureButtonData.COLUMN_REGION_TAB to TEXT
                ,FeatureButtonData.COLUMN_NOTIFYREPEATMINUTES to INTEGER
                ,FeatureButtonData.COLUMN_NOTIFICATIONMESSAGE to TEXT
                ,FeatureButtonData.COLUMN_NOTIFICATIONTITLE to TEXT
                ,FeatureButtonData.COLUMN_OFFLINEMESSAGE to TEXT
                ,FeatureButtonData.COLUMN_NOTSUBMITTEDMESSAGE to TEXT
                ,FeatureButtonData.COLUMN_NOTSUBMITTEDTITLE to TEXT
                ,FeatureButtonData.COLUMN_RETENTION_MINUTES to INTEGER
                ,FeatureButtonData.COLUMN_OFFLINE_OPEN_MESSAGE to TEXT
                ,FeatureButtonData.COLUMN_OFFLINE_SUBMIT_MESSAGE to TEXT
                ,FeatureButtonData.COLUMN_LOST_MESSAGE to TEXT
                ,FeatureButtonData.COLUMN_UNSAVED_MESSAGE to TEXT
                ,FeatureButtonData.COLUMN_SURVEY_VERSION to INTEGER
                ,FeatureButtonData.COLUMN_REMINDER_ENABLED to INTEGER + DEFAULT("0")
                ,FeatureButtonData.COLUMN_REMINDER_ALERT_MESSAGE to TEXT
                ,FeatureButtonData.COLUMN_ONLINECHECKIN_COMPLETED to INTEGER
                ,FeatureButtonData.COLUMN_ONLINECHECKIN_URL to TEXT
                ,FeatureButtonData.COLUMN_ONLINECHECKIN_MESSAGE to TEXT
                ,FeatureButtonData.COLUMN_ONLINECHECKIN_MESSAGEPOST to TEXT
                ,FeatureButtonData.COLUMN_TRIPINFO_CHECK_INTERVAL to INTEGER
                ,FeatureButtonData.COLUMN_TRIPINFO_DATECHECK to INTEGER
                ,FeatureButtonData.COLUMN_TRIPINFO_MESSAGE to TEXT
                ,FeatureButtonData.COLUMN_OFFER_REFERRAL_EMAIL to TEXT
                ,FeatureButtonData.COLUMN_OFFER_TRAVEL_ADVISOR to TEXT
                ,FeatureButtonData.COLUMN_GROUP_ALBUM_ENABLED to INTEGER
                ,FeatureButtonData.COLUMN_SHARED_ALBUM_MESSAGE to TEXT
                )

        // DAY is the only INTEGER value besides the key and VIEWED; new rows start with VIEWED = 0
        // unless the insert sets it.
        db.createTable(DailyCruiser.TABLE_NAME, true,
                DailyCruiser.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                DailyCruiser.COLUMN_DAILY_ID to TEXT,
                DailyCruiser.COLUMN_TRIP_ID to TEXT,
                DailyCruiser.COLUMN_TITLE to TEXT,
                DailyCruiser.COLUMN_URL to TEXT,
                DailyCruiser.COLUMN_DATE to TEXT,
                DailyCruiser.COLUMN_DESCRIPTION to TEXT,
                DailyCruiser.COLUMN_MD5 to TEXT,
                DailyCruiser.COLUMN_DAY to INTEGER,
                DailyCruiser.COLUMN_VIEWED to INTEGER + DEFAULT("0")
                )

        // ORDER comes last because the oldVersion < 10 step creates this table without it and the
        // < 12 step appends it.
        db.createTable(GuestDoc.TABLE_NAME, true,
                GuestDoc.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                GuestDoc.COLUMN_EDOC_ID to TEXT,
                GuestDoc.COLUMN_TRIP_ID to TEXT,
                GuestDoc.COLUMN_TITLE to TEXT,
                GuestDoc.COLUMN_URL to TEXT,
                GuestDoc.COLUMN_MD5 to TEXT,
                GuestDoc.COLUMN_ORDER to INTEGER
        )

        // Booking declares no primary key or uniqueness rule, so two identical rows can both be
        // stored; COLUMN_ID here is plain TEXT.
        db.createTable(Booking.TABLE_NAME, true,
                Booking.COLUMN_ID to TEXT,
                Booking.COLUMN_TRIPID to TEXT,
                Booking.COLUMN_CABIN to TEXT,
                Booking.COLUMN_GUEST_ID to TEXT,
                Booking.COLUMN_LAST_NAME to TEXT
        )

        // This table is named with string literals rather than model constants. unique_id is a
        // TEXT primary key, so a second insert with the same unique_id fails unless the insert
        // asks for a conflict rule. The oldVersion < 18 step recreates exactly this layout.
        db.createTable("tbl_guest", true,
                "unique_id" to TEXT + PRIMARY_KEY,
                "id" to TEXT,
                "name" to TEXT,
                "booking" to TEXT
        )

        // COLUMN_AUTO_ID is the row key, and COLUMN_ID is a separate TEXT value with no uniqueness
        // rule. The columns from DATE onward follow the order in which the oldVersion < 8, 14, 28,
        // 30, 42, 52, 53 and 54 steps append them.
        db.createTable(TripActivity.TABLE_NAME,true
                ,TripActivity.COLUMN_AUTO_ID to INTEGER + PRIMARY_KEY+ AUTOINCREMENT
                ,TripActivity.COLUMN_ID to TEXT
                ,TripActivity.COLUMN_TRIP_ID to TEXT
                ,TripActivity.COLUMN_POI_ID to TEXT
                ,TripActivity.COLUMN_KEY to TEXT
                ,TripActivity.COLUMN_TYPE to TEXT
                ,TripActivity.COLUMN_ACT_TYPE to TEXT
                ,TripActivity.COLUMN_TIME_DAY to TEXT
                ,TripActivity.COLUMN_NAME to TEXT
                ,TripActivity.COLUMN_DESCRIPTION to TEXT
                ,TripActivity.COLUMN_WHATSEE to TEXT
                ,TripActivity.COLUMN_WHATVISIT to TEXT
                ,TripActivity.COLUMN_NOTES to TEXT
                ,TripActivity.COLUMN_DIFFICULTY to TEXT
                ,TripActivity.COLUMN_DIFFICULTY_NUM to TEXT
                ,TripActivity.COLUMN_DISTANCE to TEXT
                ,TripActivity.COLUMN_DISTANCE_KM to TEXT
                ,TripActivity.COLUMN_DISTANCE_MI to TEXT
                ,TripActivity.COLUMN_DAY to INTEGER
                ,TripActivity.COLUMN_REGISTERED to INTEGER
                ,TripActivity.COLUMN_REGISTERED_DETAILS to TEXT
                ,TripActivity.COLUMN_DATE to TEXT
                ,TripActivity.COLUMN_CAN_SELECT to INTEGER
                ,TripActivity.COLUMN_ORDER to INTEGER
                ,TripActivity.COLUMN_NONSELECT_MESSAGE to TEXT
                ,TripActivity.COLUMN_POI_Name to TEXT
                ,TripActivity.COLUMN_NODESELECT_MESSAGE to TEXT
                ,TripActivity.COLUMN_PLEASE_NOTE to TEXT
                ,TripActivity.COLUMN_CUTOFF to TEXT
                ,TripActivity.COLUMN_CUTOFFMESSAGE to TEXT
                ,TripActivity.COLUMN_PRECRUISE to INTEGER
                ,TripActivity.COLUMN_POSTCRUISE to INTEGER
                ,TripActivity.COLUMN_CUTOFFREMINDER to TEXT
                ,TripActivity.COLUMN_WAIVERTYPE to INTEGER
                ,TripActivity.COLUMN_ACCEPTMESSAGE to TEXT
                ,TripActivity.COLUMN_PACES to TEXT
                ,TripActivity.COLUMN_SELLPRICE to INTEGER
                ,TripActivity.COLUMN_GUEST_LIMIT_MESSAGE to TEXT
                ,TripActivity.COLUMN_GUEST_LIMIT to INTEGER
                )

        // Every duration value is stored with TEXT affinity, so SQLite compares and sorts them as
        // strings: "10" sorts before "9".
        db.createTable(Duration.TABLE_NAME,true
                ,Duration.COLUMN_ID to INTEGER + PRIMARY_KEY+ AUTOINCREMENT
                ,Duration.COLUMN_KEY to TEXT
                ,Duration.COLUMN_TRIP_ID to TEXT
                ,Duration.COLUMN_TOTAL to TEXT
                ,Duration.COLUMN_BUS to TEXT
                ,Duration.COLUMN_WALK to TEXT
                ,Duration.COLUMN_BIKE to TEXT
                ,Duration.COLUMN_TRAIN to TEXT
                ,Duration.COLUMN_BOAT to TEXT
                ,Duration.COLUMN_CABLE_CAR to TEXT
                ,Duration.COLUMN_PERFORMANCE to TEXT
                ,Duration.COLUMN_TASTING to TEXT
                ,Duration.COLUMN_OTHER to TEXT
                ,Duration.COLUMN_FREETIME to TEXT
                )

        // STARTED and INITIAL_LOAD default to 0, the same defaults that the oldVersion < 29 step
        // gives them. Rows on a fresh database and rows already present on an upgraded one both
        // start at 0. COMPLETEDMESSAGE and COMPLETEDTITLE match the columns added by the < 4 step.
        db.createTable(SurveyResponse.TABLE_NAME,true
                ,SurveyResponse.COLUMN_AUTOID to INTEGER + PRIMARY_KEY+ AUTOINCREMENT
                ,SurveyResponse.COLUMN_TRIPID to TEXT
                ,SurveyResponse.COLUMN_ID to TEXT
                ,SurveyResponse.COLUMN_SURVEYID to TEXT
                ,SurveyResponse.COLUMN_TITLE to TEXT
                ,SurveyResponse.COLUMN_DESCRIPTION to TEXT
                ,SurveyResponse.COLUMN_SURVEYCOMPLETED to INTEGER
                ,SurveyResponse.COLUMN_MANDATORY to INTEGER
                ,SurveyResponse.COLUMN_SUBMITTED to INTEGER
                ,SurveyResponse.COLUMN_COMPLETEDMESSAGE to TEXT
                ,SurveyResponse.COLUMN_COMPLETEDTITLE to TEXT
                ,SurveyResponse.COLUMN_STARTED to INTEGER + DEFAULT("0")
                ,SurveyResponse.COLUMN_INITIAL_LOAD to INTEGER + DEFAULT("0")
        )

        // PARENTID and TRIPID are plain TEXT with no foreign key, so removing a SurveyResponse row
        // does not remove the rows that carry its id here; the caller has to delete them as well.
        db.createTable(SurveyItemResponse.TABLE_NAME,true
                ,SurveyItemResponse.COLUMN_AUTOID to INTEGER + PRIMARY_KEY+ AUTOINCREMENT
                ,SurveyItemResponse.COLUMN_PARENTID to TEXT
                ,SurveyItemResponse.COLUMN_TRIPID to TEXT
                ,SurveyItemResponse.COLUMN_ID to TEXT
                ,SurveyItemResponse.COLUMN_TYPEID to INTEGER
                ,SurveyItemResponse.COLUMN_TYPENAME to TEXT
                ,SurveyItemResponse.COLUMN_TITLE to TEXT
                ,SurveyItemResponse.COLUMN_DESCRIPTION to TEXT
                ,SurveyItemResponse.COLUMN_MANDATORY to INTEGER
                ,SurveyItemResponse.COLUMN_TYPE to INTEGER
                ,SurveyItemResponse.COLUMN_SELECTED_OPTION to TEXT
                ,SurveyItemResponse.COLUMN_RESPONSE to TEXT
                ,SurveyItemResponse.COLUMN_DIRECTION to TEXT
                ,SurveyItemResponse.COLUMN_ORDER to INTEGER
        )

        // Like the survey items, these rows point to their parent and item only by TEXT value; no
        // constraint keeps the referenced rows present.
        db.createTable(ItemSelectedOptions.TABLE_NAME,true
                ,ItemSelectedOptions.COLUMN_AUTOID to INTEGER + PRIMARY_KEY+ AUTOINCREMENT
                ,ItemSelectedOptions.COLUMN_PARENTID to TEXT
                ,ItemSelectedOptions.COLUMN_TRIPID to TEXT
                ,ItemSelectedOptions.COLUMN_ITEMID to TEXT
                ,ItemSelectedOptions.COLUMN_ISRATINGGUIDE to INTEGER
                ,ItemSelectedOptions.COLUMN_TEXT to TEXT
                ,ItemSelectedOptions.COLUMN_VALUE to TEXT
                ,ItemSelectedOptions.COLUMN_SELECTED to INTEGER
        )

        // The key is COLUMN_ID as TEXT, so the writer chooses ids, and a repeated id is rejected
        // unless the insert sets a conflict rule. TYPE defaults to 1 and the three flags default
        // to 0, which matches the defaults that the oldVersion < 59 and < 61 steps add to older
        // tables.
        db.createTable(Offer.TABLE_NAME, true,
                Offer.COLUMN_ID to TEXT + PRIMARY_KEY,
                Offer.COLUMN_NAME to TEXT,
                Offer.COLUMN_TITLE to TEXT,
                Offer.COLUMN_DESCRIPTION to TEXT,
                Offer.COLUMN_URL to TEXT,
                Offer.COLUMN_IMAGE to TEXT,
                Offer.COLUMN_THUMBNAIL to TEXT,
                Offer.COLUMN_MD5 to TEXT,
                Offer.COLUMN_TRIPID to TEXT,
                Offer.COLUMN_OFFERID to TEXT,
                Offer.COLUMN_NOTIFICATION_MESSAGE to TEXT,
                Offer.COLUMN_SEND_NOTIFICATION_TO_APP to INTEGER + DEFAULT("0"),
                Offer.COLUMN_TYPE to INTEGER + DEFAULT("1"),
                Offer.COLUMN_VIEWED to INTEGER + DEFAULT("0"),
                Offer.COLUMN_TRAVEL_AGENT to INTEGER + DEFAULT("0"),
                Offer.COLUMN_EMAIL_CONTENT to TEXT
        )

        // INTEGER PRIMARY KEY without AUTOINCREMENT makes COLUMN_ID an alias of SQLite's rowid,
        // and an insert without an id gets the current largest id plus one. Example: with rows 1,
        // 2 and 3, deleting 3 and inserting again gives the new row id 3.
        db.createTable(POIMapResult.TABLE_NAME, true,
                POIMapResult.COLUMN_ID to INTEGER + PRIMARY_KEY,
                POIMapResult.COLUMN_POIKEY to TEXT,
                POIMapResult.COLUMN_PATH to TEXT,
                POIMapResult.COLUMN_MD5 to TEXT,
                POIMapResult.COLUMN_THUMBNAIL to TEXT
        )

        // DATE_CREATED, DATE_MODIFIED and VIEWED match what the oldVersion < 55 and < 56 steps
        // append to the seven-column table that the < 48 step creates.
        db.createTable(CruiseInfo.TABLE_NAME, true,
                CruiseInfo.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                CruiseInfo.COLUMN_CRUISEINFO_ID to TEXT,
                CruiseInfo.COLUMN_TRIP_ID to TEXT,
                CruiseInfo.COLUMN_TITLE to TEXT,
                CruiseInfo.COLUMN_URL to TEXT,
                CruiseInfo.COLUMN_DESCRIPTION to TEXT,
                CruiseInfo.COLUMN_MD5 to TEXT,
                CruiseInfo.COLUMN_DATE_CREATED to TEXT,
                CruiseInfo.COLUMN_DATE_MODIFIED to TEXT,
                CruiseInfo.COLUMN_VIEWED to INTEGER + DEFAULT("0")
        )

        // This is the same layout that the oldVersion < 62 step creates; COLUMN_ID is a TEXT
        // primary key, so each id is stored once.
        db.createTable(WaiverResponse.TABLE_NAME, true,
                WaiverResponse.COLUMN_ID to TEXT + PRIMARY_KEY,
                WaiverResponse.COLUMN_WAIVERID to TEXT,
                WaiverResponse.COLUMN_TYPE to INTEGER,
                WaiverResponse.COLUMN_NAME to TEXT,
                WaiverResponse.COLUMN_TITLE to TEXT,
                WaiverResponse.COLUMN_TERMS to TEXT,
                WaiverResponse.COLUMN_MODIFIED to TEXT,
                WaiverResponse.COLUMN_ACCEPTED to INTEGER,
                WaiverResponse.COLUMN_TRIPID to TEXT
        )
    }

    /**
     * Each block below is its own if, not an else-if, so a database runs every step whose number
     * is above its oldVersion, in the order written. Example: oldVersion 50 runs the < 52, 53, 54,
     * 55, 56, 59, 61, 62, 63, 64, 76 and 79 steps, while oldVersion 76 runs only the < 79 step.
     * Later steps rely on earlier ones: < 49 alters the Offer table that < 27 creates.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // DbHelper's own upgrade work runs before any of the steps below.
        super.onUpgrade(db,oldVersion,newVersion)
        // When the two versions are equal, or the version goes down, none of the steps below run.
        if(newVersion > oldVersion){
            if (oldVersion < 4) {
                print("UPGRADING DB 4")
                // ALTER TABLE ... ADD appends the column at the end of the table, and existing
                // rows hold NULL in it unless a DEFAULT is given. An exception from execSQL here,
                // or in any step outside the oldVersion < 6 try block, leaves onUpgrade at once,
                // and the later steps don't run.
                val qry = "ALTER TABLE " + SurveyResponse.TABLE_NAME + " ADD  " + SurveyResponse.COLUMN_COMPLETEDMESSAGE +" TEXT"
                db.execSQL(qry)
                val qry2 = "ALTER TABLE " + SurveyResponse.TABLE_NAME + " ADD  " + SurveyResponse.COLUMN_COMPLETEDTITLE +" TEXT"
                db.execSQL(qry2)
            }
            if (oldVersion < 5) {
                print("UPGRADING DB 5")
                val qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_ERRORTITLE +" TEXT"
                db.execSQL(qry)
                val qry2 = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_INACTIVETITLE +" TEXT"
                db.execSQL(qry2)
            }
            // This step rebuilds FeatureButtonData in four statements: rename the table, create a
            // fresh one with 20 columns, copy those columns across, then drop the renamed table.
            // Afterwards the table holds exactly those 20 columns.
            if (oldVersion < 6) {
                // A Throwable from any of the four statements is caught and only printed, and
                // onUpgrade then carries on with the oldVersion < 7 step.
                try {
                    // Renaming first frees the table name, so the createTable below creates a new
                    // table instead of finding the old one and, because ifNotExists is true, doing
                    // nothing.
                    val qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " RENAME TO " + FeatureButtonData.TABLE_TEMP_NAME
                    db.execSQL(qry)
                    db.createTable(FeatureButtonData.TABLE_NAME, true
                            , FeatureButtonData.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT
                            , FeatureButtonData.COLUMN_TRIP_ID to TEXT
                            , FeatureButtonData.COLUMN_KEY to TEXT
                            , FeatureButtonData.COLUMN_TITLE to TEXT
                            , FeatureButtonData.COLUMN_ENABLED to INTEGER
                            , FeatureButtonData.COLUMN_ACTIVE to INTEGER
                            , FeatureButtonData.COLUMN_URL to TEXT
                            , FeatureButtonData.COLUMN_ERRORMESSAGE to TEXT
                            , FeatureButtonData.COLUMN_ERRORTITLE to TEXT
                            , FeatureButtonData.COLUMN_INACTIVEMESSAGE to TEXT
                            , FeatureButtonData.COLUMN_INACTIVETITLE to TEXT
                            , FeatureButtonData.COLUMN_ONSHOWMESSAGE to TEXT
                            , FeatureButtonData.COLUMN_COMPLETEDMESSAGE to TEXT
                            , FeatureButtonData.COLUMN_DONT_SHOW to INTEGER
                            , FeatureButtonData.COLUMN_SURVEYID to TEXT
                            , FeatureButtonData.COLUMN_ACTIVESTARTUTC to TEXT
                            , FeatureButtonData.COLUMN_ACTIVEENDUTC to TEXT
                            , FeatureButtonData.COLUMN_MENUITEMHOME to INTEGER
                            , FeatureButtonData.COLUMN_MENUITEMSLIDE to INTEGER
                            , FeatureButtonData.COLUMN_ONMESSAGECONTINUE to INTEGER
                    )
                    // INSERT INTO without a column list fills the new table by position. The
                    // SELECT list must therefore name the same 20 columns in the same order as the
                    // createTable above; a column added to one list and not the other makes the
                    // copy fail or shifts values into the wrong columns. COLUMN_ID is copied as
                    // well, so existing ids keep their values.
                    val qry1 = StringBuilder().append("INSERT INTO ").append(FeatureButtonData.TABLE_NAME)
                            .append(" SELECT ").append(FeatureButtonData.COLUMN_ID).append(", ").
                                    append(FeatureButtonData.COLUMN_TRIP_ID).append(", ").
                                    append(FeatureButtonData.COLUMN_KEY).append(", ").
                                    append(FeatureButtonData.COLUMN_TITLE).append(", ").
                                    append(FeatureButtonData.COLUMN_ENABLED).append(", ").
                                    append(FeatureButtonData.COLUMN_ACTIVE).append(", ").
                                    append(FeatureButtonData.COLUMN_URL).append(", ").
                                    append(FeatureButtonData.COLUMN_ERRORMESSAGE).append(", ").
                                    append(FeatureButtonData.COLUMN_ERRORTITLE).append(", ").
                                    append(FeatureButtonData.COLUMN_INACTIVEMESSAGE).append(", ").
                                    append(FeatureButtonData.COLUMN_INACTIVETITLE).append(", ").
                                    append(FeatureButtonData.COLUMN_ONSHOWMESSAGE).append(", ").
                                    append(FeatureButtonData.COLUMN_COMPLETEDMESSAGE).append(", ").
                                    append(FeatureButtonData.COLUMN_DONT_SHOW).append(", ").
                                    append(FeatureButtonData.COLUMN_SURVEYID).append(", ").
                                    append(FeatureButtonData.COLUMN_ACTIVESTARTUTC).append(", ").
                                    append(FeatureButtonData.COLUMN_ACTIVEENDUTC).append(", ").
                                    append(FeatureButtonData.COLUMN_MENUITEMHOME).append(", ").
                                    append(FeatureButtonData.COLUMN_MENUITEMSLIDE).append(", ").
                                    append(FeatureButtonData.COLUMN_ONMESSAGECONTINUE).append(" FROM ").
                                    append(FeatureButtonData.TABLE_TEMP_NAME)


                    db.execSQL(qry1.toString());

                    // The renamed table is dropped last, so its rows are removed only after the
                    // copy has succeeded; an exception before this point leaves the renamed table
                    // in the database.
                    val qry2 = "DROP TABLE " + FeatureButtonData.TABLE_TEMP_NAME
                    db.execSQL(qry2)

                } catch (e : Throwable) {
                    print("Error in creating table")
                }



            }
            // Both columns go onto the table that the oldVersion < 6 step just rebuilt, which is
            // why this step has to come after it.
            if (oldVersion < 7) {
                var qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_NOTIFY +" INTEGER"
                db.execSQL(qry)
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_NOTIFYREPEATLIMIT +" INTEGER"
                db.execSQL(qry)
            }
            // All rows are removed from TripActivity, FeatureButtonData and Duration before
            // columns are added to the first two. Those tables are empty after this step, and the
            // new columns hold only values written later.
            if (oldVersion < 8) {
                var qry: String
                qry = "DELETE FROM " + TripActivity.TABLE_NAME
                db.execSQL(qry)
                qry = "DELETE FROM " + FeatureButtonData.TABLE_NAME
                db.execSQL(qry)
                qry = "DELETE FROM " + Duration.TABLE_NAME
                db.execSQL(qry)

                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_DATE + " TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_CAN_SELECT + " INTEGER"
                db.execSQL(qry)
                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_ORDER + " INTEGER"
                db.execSQL(qry)
                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_NONSELECT_MESSAGE + " TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_POI_Name + " TEXT"
                db.execSQL(qry)


                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_PREMESSAGE +" TEXT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_PRETITLE +" TEXT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_POSTMESSAGE +" TEXT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_POSTTITLE +" TEXT"
                db.execSQL(qry)

            }

            // FeatureButtonData is emptied again here, and again in the oldVersion < 11 step, each
            // time before a column is added.
            if (oldVersion < 9) {
                var qry: String
                qry = "DELETE FROM " + FeatureButtonData.TABLE_NAME
                db.execSQL(qry)
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_INBROWSER +" INTEGER"
                db.execSQL(qry)
            }
            // GuestDoc is created here without ORDER; the oldVersion < 12 step appends that
            // column.
            if (oldVersion < 10) {
                db.createTable(GuestDoc.TABLE_NAME, true,
                        GuestDoc.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                        GuestDoc.COLUMN_EDOC_ID to TEXT,
                        GuestDoc.COLUMN_TRIP_ID to TEXT,
                        GuestDoc.COLUMN_TITLE to TEXT,
                        GuestDoc.COLUMN_URL to TEXT,
                        GuestDoc.COLUMN_MD5 to TEXT
                )
            }
            if (oldVersion < 11) {
                var qry: String
                qry = "DELETE FROM " + FeatureButtonData.TABLE_NAME
                db.execSQL(qry)
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_CRUISE_URL +" TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_REGION_URL +" TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_CRUISE_TAB +" TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_REGION_TAB +" TEXT"
                db.execSQL(qry)

            }
            // Deleting every GuestDoc row before adding ORDER means that no row on an upgraded
            // database is left with a NULL order.
            if (oldVersion < 12) {
                var qry: String

                qry = "DELETE FROM " + GuestDoc.TABLE_NAME
                db.execSQL(qry)

                qry = "ALTER TABLE " + GuestDoc.TABLE_NAME + " ADD  " + GuestDoc.COLUMN_ORDER +" INTEGER"
                db.execSQL(qry)

            }


            // The Trip table is not among the tables this class creates, so this step needs it to
            // exist already. With DEFAULT 1, every Trip row present before the step reads
            // ISLOADCOMPLETED as 1. SQLite gives INT the same integer affinity as INTEGER.
            if (oldVersion < 13) {
                val isLoadComplete = "ALTER TABLE " + Trip.TABLE_NAME + " ADD  " + Trip.COLUMN_ISLOADCOMPLETED +" INT DEFAULT 1;"
                db.execSQL(isLoadComplete)

            }

            if (oldVersion < 14) {
                val qry: String
                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_NODESELECT_MESSAGE + " TEXT"
                db.execSQL(qry)

            }

            if (oldVersion < 15) {
                var qry: String
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_NOTIFYREPEATMINUTES +" INTEGER"
                db.execSQL(qry)
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_NOTIFICATIONMESSAGE +" TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_NOTIFICATIONTITLE +" TEXT"
                db.execSQL(qry)
            }
            // Dropping tbl_guest discards all of its rows; it is recreated with unique_id as a
            // TEXT primary key, the same layout onCreate uses.
            if (oldVersion < 18) {
                val vaccine = "DROP TABLE tbl_guest"
                db.execSQL(vaccine)
                db.createTable("tbl_guest", true,

                        "unique_id" to TEXT + PRIMARY_KEY,
                        "id" to TEXT,
                        "name" to TEXT,
                        "booking" to TEXT
                )
            }

            // Offer starts here with seven columns. The oldVersion < 49, 50, 59 and 61 steps
            // append the other nine, in the order onCreate lists them.
            if (oldVersion < 27) {
                db.createTable(Offer.TABLE_NAME, true,
                        Offer.COLUMN_ID to TEXT + PRIMARY_KEY,
                        Offer.COLUMN_NAME to TEXT,
                        Offer.COLUMN_TITLE to TEXT,
                        Offer.COLUMN_DESCRIPTION to TEXT,
                        Offer.COLUMN_URL to TEXT,
                        Offer.COLUMN_IMAGE to TEXT,
                        Offer.COLUMN_THUMBNAIL to TEXT
                )
            }

            if (oldVersion < 28) {
                val vaccine = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_PLEASE_NOTE + " TEXT"
                db.execSQL(vaccine)
            }

            // DEFAULT 0 gives STARTED and INITIAL_LOAD the value 0 on every survey row that
            // already exists, matching the defaults in onCreate.
            if (oldVersion < 29) {
                print("UPGRADING DB 29")
                var qry: String
                qry = "ALTER TABLE " + SurveyResponse.TABLE_NAME + " ADD  " + SurveyResponse.COLUMN_STARTED +" INT DEFAULT 0"
                db.execSQL(qry)

                qry = "ALTER TABLE " + SurveyResponse.TABLE_NAME + " ADD  " + SurveyResponse.COLUMN_INITIAL_LOAD +" INT DEFAULT 0"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_OFFLINEMESSAGE +" TEXT"
                db.execSQL(qry)
            }

            // PRECRUISE and POSTCRUISE are added with DEFAULT 0, so existing activity rows read 0;
            // CUTOFF and CUTOFFMESSAGE read NULL.
            if (oldVersion < 30) {
                print("UPGRADING DB 30")
                var qry: String

                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_CUTOFF + " TEXT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_CUTOFFMESSAGE + " TEXT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_PRECRUISE + " INT DEFAULT 0"
                db.execSQL(qry)

                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_POSTCRUISE + " INT DEFAULT 0"
                db.execSQL(qry)
            }

            if (oldVersion < 31) {
                print("UPGRADING DB 31")
                var qry: String

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_NOTSUBMITTEDMESSAGE + " TEXT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_NOTSUBMITTEDTITLE + " TEXT"
                db.execSQL(qry)
            }

            // Step numbers skip some values (31 to 33, 35 to 39). A step runs for any oldVersion
            // below its number, so a database at version 32 still runs this one.
            if (oldVersion < 33) {
                print("UPGRADING DB 33")
                var qry: String

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_RETENTION_MINUTES + " INT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_OFFLINE_OPEN_MESSAGE + " TEXT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_OFFLINE_SUBMIT_MESSAGE + " TEXT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_LOST_MESSAGE + " TEXT"
                db.execSQL(qry)
            }

            if (oldVersion < 35) {
                print("UPGRADING DB 35")
                val qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_UNSAVED_MESSAGE + " TEXT"
                db.execSQL(qry)
            }


            // Existing rows get REMINDER_ENABLED = 0 from the default, while SURVEY_VERSION and
            // REMINDER_ALERT_MESSAGE stay NULL.
            if (oldVersion < 39) {
                print("UPGRADING DB 39")
                var qry: String

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_SURVEY_VERSION + " INT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_REMINDER_ENABLED + " INT DEFAULT 0"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_REMINDER_ALERT_MESSAGE + " TEXT"
                db.execSQL(qry)
            }

            if (oldVersion < 42) {
                print("UPGRADING DB 42")


                val qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_CUTOFFREMINDER + " TEXT"
                db.execSQL(qry)
            }

            if (oldVersion < 43) {
                print("UPGRADING DB 43")
                var qry: String

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_ONLINECHECKIN_COMPLETED+ " INT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_ONLINECHECKIN_URL + " TEXT"
                db.execSQL(qry)

                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_ONLINECHECKIN_MESSAGE+ " TEXT"
                db.execSQL(qry)
            }

            if (oldVersion < 44) {
                print("UPGRADING DB 44")
                val qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_ONLINECHECKIN_MESSAGEPOST + " TEXT"
                db.execSQL(qry)
            }

            // POIMapResult is created with all five columns at once, so no later step alters it.
            if (oldVersion < 46) {
                print("UPGRADING DB 46")
                db.createTable(POIMapResult.TABLE_NAME, true,
                        POIMapResult.COLUMN_ID to INTEGER + PRIMARY_KEY,
                        POIMapResult.COLUMN_POIKEY to TEXT,
                        POIMapResult.COLUMN_PATH to TEXT,
                        POIMapResult.COLUMN_MD5 to TEXT,
                        POIMapResult.COLUMN_THUMBNAIL to TEXT
                )

            }

            // CruiseInfo starts with seven columns; the oldVersion < 55 step adds the two date
            // columns and the < 56 step adds VIEWED.
            if (oldVersion < 48) {
                print("UPGRADING DB 48")
                db.createTable(CruiseInfo.TABLE_NAME, true,
                        CruiseInfo.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                        CruiseInfo.COLUMN_CRUISEINFO_ID to TEXT,
                        CruiseInfo.COLUMN_TRIP_ID to TEXT,
                        CruiseInfo.COLUMN_TITLE to TEXT,
                        CruiseInfo.COLUMN_URL to TEXT,
                        CruiseInfo.COLUMN_DESCRIPTION to TEXT,
                        CruiseInfo.COLUMN_MD5 to TEXT
                )
            }

            if (oldVersion < 49) {
                print("UPGRADING DB 49")
                var qry: String
                qry = "ALTER TABLE " + Offer.TABLE_NAME + " ADD  " + Offer.COLUMN_MD5+ " TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + Offer.TABLE_NAME + " ADD  " + Offer.COLUMN_TRIPID + " TEXT"
                db.execSQL(qry)
            }

            if (oldVersion < 50) {
                print("UPGRADING DB 50")
                var qry: String
                qry = "ALTER TABLE " + Offer.TABLE_NAME + " ADD  " + Offer.COLUMN_OFFERID+ " TEXT"
                db.execSQL(qry)
            }

            if (oldVersion < 52) {
                print("UPGRADING DB 52")
                var qry: String
                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_WAIVERTYPE+ " INT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_ACCEPTMESSAGE + " TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_PACES+ " TEXT"
                db.execSQL(qry)
            }

            if (oldVersion < 53) {
                print("UPGRADING DB 53")
                var qry: String
                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_SELLPRICE+ " INT"
                db.execSQL(qry)
            }

            if (oldVersion < 54) {
                print("UPGRADING DB 54")
                var qry: String
                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_GUEST_LIMIT_MESSAGE+ " TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + TripActivity.TABLE_NAME + " ADD  " + TripActivity.COLUMN_GUEST_LIMIT+ " INT"
                db.execSQL(qry)
            }

            // This is the only step that alters two tables, adding three columns to
            // FeatureButtonData and two to CruiseInfo.
            if (oldVersion < 55) {
                print("UPGRADING DB 55")
                var qry: String
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_TRIPINFO_CHECK_INTERVAL+ " INT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_TRIPINFO_DATECHECK+ " INT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_TRIPINFO_MESSAGE + " TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + CruiseInfo.TABLE_NAME + " ADD  " + CruiseInfo.COLUMN_DATE_CREATED+ " TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + CruiseInfo.TABLE_NAME + " ADD  " + CruiseInfo.COLUMN_DATE_MODIFIED+ " TEXT"
                db.execSQL(qry)
            }

            // Existing CruiseInfo rows read VIEWED as 0 through the default.
            if (oldVersion < 56) {
                print("UPGRADING DB 55")
                var qry: String
                qry = "ALTER TABLE " + CruiseInfo.TABLE_NAME + " ADD  " + CruiseInfo.COLUMN_VIEWED+ " INTEGER DEFAULT 0"
                db.execSQL(qry)
            }

            // Existing offers get TYPE = 1, and SEND_NOTIFICATION_TO_APP and VIEWED = 0, matching
            // onCreate's defaults.
            if (oldVersion < 59) {
                print("UPGRADING DB 59")
                var qry: String
                qry = "ALTER TABLE " + Offer.TABLE_NAME + " ADD  " + Offer.COLUMN_NOTIFICATION_MESSAGE+ " TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + Offer.TABLE_NAME + " ADD  " + Offer.COLUMN_SEND_NOTIFICATION_TO_APP + " INTEGER DEFAULT 0"
                db.execSQL(qry)
                qry = "ALTER TABLE " + Offer.TABLE_NAME + " ADD  " + Offer.COLUMN_TYPE+ " INTEGER DEFAULT 1"
                db.execSQL(qry)
                qry = "ALTER TABLE " + Offer.TABLE_NAME + " ADD  " + Offer.COLUMN_VIEWED+ " INTEGER DEFAULT 0"
                db.execSQL(qry)
            }

            if (oldVersion < 61) {
                print("UPGRADING DB 61")
                var qry: String
                qry = "ALTER TABLE " + Offer.TABLE_NAME + " ADD  " + Offer.COLUMN_TRAVEL_AGENT+ " INTEGER DEFAULT 0"
                db.execSQL(qry)
                qry = "ALTER TABLE " + Offer.TABLE_NAME + " ADD  " + Offer.COLUMN_EMAIL_CONTENT+ " TEXT"
                db.execSQL(qry)
            }

            // WaiverResponse is created complete in this step; no earlier version had the table.
            if (oldVersion < 62) {
                db.createTable(WaiverResponse.TABLE_NAME, true,
                        WaiverResponse.COLUMN_ID to TEXT + PRIMARY_KEY,
                        WaiverResponse.COLUMN_WAIVERID to TEXT,
                        WaiverResponse.COLUMN_TYPE to INTEGER,
                        WaiverResponse.COLUMN_NAME to TEXT,
                        WaiverResponse.COLUMN_TITLE to TEXT,
                        WaiverResponse.COLUMN_TERMS to TEXT,
                        WaiverResponse.COLUMN_MODIFIED to TEXT,
                        WaiverResponse.COLUMN_ACCEPTED to INTEGER,
                        WaiverResponse.COLUMN_TRIPID to TEXT
                )
            }

            if (oldVersion < 63) {
                print("UPGRADING DB 63")
                var qry: String
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_OFFER_REFERRAL_EMAIL+ " TEXT"
                db.execSQL(qry)
                qry = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD  " + FeatureButtonData.COLUMN_OFFER_TRAVEL_ADVISOR+ " TEXT"
                db.execSQL(qry)
            }

            if (oldVersion < 64) {
                /**
                 * adds a viewed column to the daily cruiser table.
                 */
                val qry: String = "ALTER TABLE " + DailyCruiser.TABLE_NAME + " ADD  " + Offer.COLUMN_VIEWED + " INTEGER DEFAULT 0"
                db.execSQL(qry)
            }

            // Any database from version 64 through 75 runs this step.
            if (oldVersion < 76) {
                print("UPGRADING DB 72")
                var qry: String = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD " + FeatureButtonData.COLUMN_GROUP_ALBUM_ENABLED + " INT"
                db.execSQL(qry)
            }

            // This is the last step. A new column needs a block after this one with a higher
            // number, plus the same column in onCreate.
            if (oldVersion < 79) {
                print("UPGRADING DB 79")
                var qry: String = "ALTER TABLE " + FeatureButtonData.TABLE_NAME + " ADD " + FeatureButtonData.COLUMN_SHARED_ALBUM_MESSAGE + " TEXT"
                db.execSQL(qry)
            }
        }
    }
}

/**
 * Each read calls Instance, so every Context shares the same helper; the fixed name only takes
 * effect if this read is the first Instance call in the process.
 */
val Context.database: BrDBHelper
    get() = BrDBHelper.Instance(this, "db_ama_prod")

/**
 * The property getter above already compiles to a JVM method getDatabase(Context), so this
 * function needs a different JVM name; Java callers use databaseOf(context).
 */
@JvmName("databaseOf")
fun Context.getDatabase(): BrDBHelper = database
