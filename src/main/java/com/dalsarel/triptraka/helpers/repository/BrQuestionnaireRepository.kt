/*
 * Persists questionnaires in three SQLite tables and rebuilds them: one header row per survey, one
 * row per item, and one options table shared by item choices and the survey-level rating guide,
 * which are told apart by a rating-guide flag and an item id. store writes a whole SurveyResponse
 * tree at once. The find methods read headers first, then fill in each header's items, each item's
 * options and the rating guide with further queries keyed by survey id and trip id. updateResponse
 * and updateSurvey change only answers and status flags in place, and deleteSurvey clears one
 * survey from all three tables. Every method opens its own getDatabase().use scope, including the
 * helpers that run inside another method's scope.
 */
package com.dalsarel.triptraka.helpers.repository

import android.content.Context
import android.database.sqlite.SQLiteException
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.getDatabase
import com.dalsarel.triptraka.models.ItemSelectedOptions
import com.dalsarel.triptraka.models.SurveyItemResponse
import com.dalsarel.triptraka.models.SurveyResponse
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * Holds only the Context used to reach the database and caches no query results, so each find
 * reads the tables as they are at that moment.
 */
class BrQuestionnaireRepository(val context: Context) {

    /**
     * Writes the header first. Then, for each item, it writes the item row followed by that item's
     * option rows, and the rating guide comes last. For example, 3 items with 2 options each plus
     * a 5-entry guide give 1 + 3 + 6 + 5 = 15 inserted rows.
     */
    fun store(surveyQuestions: SurveyResponse, resetResponse: Boolean = false) {
        context.getDatabase().use {
            insert(
                SurveyResponse.TABLE_NAME,
                SurveyResponse.COLUMN_ID to surveyQuestions.id,
                SurveyResponse.COLUMN_SURVEYID to surveyQuestions.surveyId,
                SurveyResponse.COLUMN_TRIPID to surveyQuestions.tripId,
                SurveyResponse.COLUMN_TITLE to surveyQuestions.title,
                SurveyResponse.COLUMN_DESCRIPTION to surveyQuestions.description,
                SurveyResponse.COLUMN_SURVEYCOMPLETED to surveyQuestions.isCompleted,
                SurveyResponse.COLUMN_MANDATORY to surveyQuestions.mandatory,
                SurveyResponse.COLUMN_SUBMITTED to surveyQuestions.isSubmitted,
                SurveyResponse.COLUMN_COMPLETEDMESSAGE to surveyQuestions.completedMessage,
                SurveyResponse.COLUMN_COMPLETEDTITLE to surveyQuestions.completedTitle,
                SurveyResponse.COLUMN_STARTED to surveyQuestions.isStarted,
                SurveyResponse.COLUMN_INITIAL_LOAD to surveyQuestions.isInitialLoaded
            )

            if (!surveyQuestions.itemResponses.isNullOrEmpty()){
                surveyQuestions.itemResponses?.forEach {
                    // This clears guestResponse on the caller's own item objects, not just in the
                    // stored row, so the SurveyResponse passed in comes back with blank answers.
                    if (resetResponse){
                        it.guestResponse = null
                    }
                    // Item rows take their parent id and trip id from the survey header rather
                    // than from the item, and findSurveyItems later selects them by exactly that
                    // pair.
                    insert(
                        SurveyItemResponse.TABLE_NAME,
                        SurveyItemResponse.COLUMN_ID to it.id,
                        SurveyItemResponse.COLUMN_PARENTID to surveyQuestions.id,
                        SurveyItemResponse.COLUMN_TRIPID to surveyQuestions.tripId,
                        SurveyItemResponse.COLUMN_TYPEID to it.typeId,
                        SurveyItemResponse.COLUMN_TYPE to it.type,
                        SurveyItemResponse.COLUMN_RESPONSE to it.guestResponse,
                        SurveyItemResponse.COLUMN_DIRECTION to it.direction,
                        SurveyItemResponse.COLUMN_ORDER to it.order,
                        SurveyItemResponse.COLUMN_TYPENAME to it.typeName,
                        SurveyItemResponse.COLUMN_DESCRIPTION to it.description,
                        SurveyItemResponse.COLUMN_TITLE to it.title,
                        SurveyItemResponse.COLUMN_MANDATORY to it.mandatory,
                        SurveyItemResponse.COLUMN_SELECTED_OPTION to it.selectOptionLabel
                    )
                    // Item options are stored with isRatingGuide false and the item's id, which is
                    // what findItemOptions matches on for each item.
                    if (!it.selectedOptions.isNullOrEmpty()) {
                        Log.d(context, "STORINGHEADER", "Store Header")
                        it.selectedOptions?.forEach { query ->
                            insert(
                                ItemSelectedOptions.TABLE_NAME,
                                ItemSelectedOptions.COLUMN_SELECTED to query.selected,
                                ItemSelectedOptions.COLUMN_ISRATINGGUIDE to false,
                                ItemSelectedOptions.COLUMN_VALUE to query.value,
                                ItemSelectedOptions.COLUMN_PARENTID to surveyQuestions.id,
                                ItemSelectedOptions.COLUMN_TRIPID to surveyQuestions.tripId,
                                ItemSelectedOptions.COLUMN_ITEMID to it.id,
                                ItemSelectedOptions.COLUMN_TEXT to query.text
                            )
                        }
                    }
                }

            }

            // Rating-guide entries go into the same options table, but with the flag set and no
            // item id value. This ties them to the survey as a whole, and findRatingGuide reads
            // them back by the flag.
            if (!surveyQuestions.ratingGuide.isNullOrEmpty()){
                surveyQuestions.ratingGuide?.forEach {
                    insert(
                        ItemSelectedOptions.TABLE_NAME,
                        ItemSelectedOptions.COLUMN_SELECTED to it.selected,
                        ItemSelectedOptions.COLUMN_ISRATINGGUIDE to true,
                        ItemSelectedOptions.COLUMN_VALUE to it.value,
                        ItemSelectedOptions.COLUMN_PARENTID to surveyQuestions.id,
                        ItemSelectedOptions.COLUMN_TRIPID to surveyQuestions.tripId,
                        ItemSelectedOptions.COLUMN_TEXT to it.text
                    )
                }
            }

        }
    }

    /**
     * Matches on both id and trip id, and parseOpt yields null when no row matches. A
     * SQLiteException from the query is logged and also reported as null, so callers get the same
     * result for a missing survey and a failed read.
     */
    private fun findQuestionnaireHeader(tripId: String, id: String,): SurveyResponse? {
        return this.context.getDatabase().use {
            try {
                return@use select(SurveyResponse.TABLE_NAME)
                    .whereArgs(
                        "${SurveyResponse.COLUMN_ID} = {id} " +
                            "AND ${SurveyResponse.COLUMN_TRIPID} = {tripId}",
                        "id" to id,
                        "tripId" to tripId
                    ).parseOpt(classParser<SurveyResponse>())

            } catch (e: SQLiteException) {
                Log.e(context, "SQLiteError", "Error fetching questionnaires header", e)
                return@use null
            }
        }
    }

    /**
     * Items and the rating guide are attached only when the header was found. A null header skips
     * both child queries and returns null. The helpers take (id, tripId), which is the reverse of
     * this method's parameter order.
     */
    fun findQuestionnaire(tripId: String, id: String): SurveyResponse? {
        return this.context.getDatabase().use {
            var response : SurveyResponse? = findQuestionnaireHeader(tripId,id)
            response?.itemResponses = findSurveyItems(id, tripId)
            response?.ratingGuide = findRatingGuide(id, tripId)

            return@use response
        }
    }

    /**
     * Selects headers marked completed but not submitted, then loads each one in full. Every
     * matching header must have a non-null id and tripId, otherwise the !! throws
     * NullPointerException and the whole call fails with no partial list.
     */
    fun findUnsentQuestionnaire(): ArrayList<SurveyResponse> {
        return this.context.getDatabase().use {
            val response = arrayListOf<SurveyResponse>()
            val header = select(SurveyResponse.TABLE_NAME)
                .whereArgs(
                    "${SurveyResponse.COLUMN_SURVEYCOMPLETED} = {isCompleted} AND " +
                        "${SurveyResponse.COLUMN_SUBMITTED} = {isSubmitted}",
                    "isCompleted" to true,
                    "isSubmitted" to false
                )
                .parseList(classParser<SurveyResponse>())
            header.forEach {
                it.itemResponses = findSurveyItems(it.id!!, it.tripId!!)
                it.ratingGuide = findRatingGuide(it.id!!, it.tripId!!)
                response.add(it)
            }
            return@use response
        }
    }

    /**
     * Filters on started and not submitted, regardless of completion. A survey that is started,
     * completed and unsubmitted is therefore returned both here and by findUnsentQuestionnaire.
     */
    fun findUnfinishedQuestionnaire(): ArrayList<SurveyResponse> {
        return this.context.getDatabase().use {
            val response = arrayListOf<SurveyResponse>()
            val header = select(SurveyResponse.TABLE_NAME)
                .whereArgs(
                    "${SurveyResponse.COLUMN_STARTED} = {isStarted} AND " +
                        "${SurveyResponse.COLUMN_SUBMITTED} = {isSubmitted}",
                    "isStarted" to true,
                    "isSubmitted" to false
                )
                .parseList(classParser<SurveyResponse>())

            header.forEach {
                it.itemResponses = findSurveyItems(it.id!!, it.tripId!!)
                it.ratingGuide = findRatingGuide(it.id!!, it.tripId!!)
                response.add(it)
            }
            return@use response
        }
    }

    /**
     * Runs one query for the items and then one more per item for its options, so a survey with n
     * items costs n + 1 queries.
     */
    private fun findSurveyItems(id: String, tripId: String): ArrayList<SurveyItemResponse>{
        return this.context.getDatabase().use {
            val response = arrayListOf<SurveyItemResponse>()
            select(SurveyItemResponse.TABLE_NAME)
                .whereArgs(
                    "${SurveyItemResponse.COLUMN_PARENTID} = {id} " +
                        "AND ${SurveyItemResponse.COLUMN_TRIPID} = {tripId}",
                    "id" to id,
                    "tripId" to tripId
                )
                .parseList(classParser<SurveyItemResponse>())
                .forEach{
                    // The survey id passed in is used as the option query's parent id, and it.id
                    // must be non-null or the !! throws.
                    it.selectedOptions = findItemOptions(id, tripId, it.id!!)
                    response.add(it)
                }
            return@use response
        }
    }

    /**
     * Filters by item, survey and trip but not by the rating-guide flag. This relies on
     * rating-guide rows being written without an item id value, so they do not match any item.
     */
    internal fun findItemOptions(id: String, tripId: String, itemId: String): ArrayList<ItemSelectedOptions>{
        return this.context.getDatabase().use {
            val result = arrayListOf<ItemSelectedOptions>()
            select(ItemSelectedOptions.TABLE_NAME)
                .whereArgs(
                    "${ItemSelectedOptions.COLUMN_ITEMID} = {id} " +
                        "AND ${ItemSelectedOptions.COLUMN_PARENTID} = {questionId} " +
                        "AND ${ItemSelectedOptions.COLUMN_TRIPID} = {tripId}",
                    "id" to itemId,
                    "questionId" to id,
                    "tripId" to tripId
                )
                .parseList(classParser<ItemSelectedOptions>())
                .forEach {
                    result.add(it)
                }
            return@use result
        }
    }

    /**
     * Returns only option rows flagged as rating guide for one survey. It returns an empty list,
     * not null, when there are none.
     */
    private fun findRatingGuide(id: String, tripId: String): ArrayList<ItemSelectedOptions>{
        return this.context.getDatabase().use {
            val result = arrayListOf<ItemSelectedOptions>()
            select(ItemSelectedOptions.TABLE_NAME)
                .whereArgs(
                    "${ItemSelectedOptions.COLUMN_ISRATINGGUIDE} = {isRatingGuide} " +
                        "AND ${ItemSelectedOptions.COLUMN_PARENTID} = {questionId} " +
                        "AND ${ItemSelectedOptions.COLUMN_TRIPID} = {tripId}",
                    "isRatingGuide" to true,
                    "questionId" to id,
                    "tripId" to tripId
                )
                .parseList(classParser<ItemSelectedOptions>())
                .forEach {
                    result.add(it)
                }
            return@use result
        }
    }

    /**
     * Writes only the guestResponse column, with one UPDATE per item. An item with no matching row
     * changes nothing and raises no error. An item with a null id throws at the !!, and the items
     * before it in the list stay updated.
     */
    fun updateResponse(questionId: String, tripId: String, list: ArrayList<SurveyItemResponse>) {
        this.context.getDatabase().use {
            for (item in list) {
                this.update(
                    SurveyItemResponse.TABLE_NAME,
                    SurveyItemResponse.COLUMN_RESPONSE to item.guestResponse
                )
                    .whereArgs(
                        "${SurveyItemResponse.COLUMN_ID} = {id} " +
                            "AND ${SurveyItemResponse.COLUMN_PARENTID} = {questionId} " +
                            "AND ${SurveyItemResponse.COLUMN_TRIPID} = {tripId}",
                        "id" to item.id!!,
                        "questionId" to questionId,
                        "tripId" to tripId
                    )
                    .exec()
            }
        }
    }

    /**
     * Changes just the four status flags and leaves the title, description and items as stored. It
     * returns the number of header rows matched, which is 0 when no survey has this id and trip
     * id.
     */
    fun updateSurvey(surveyQuestions: SurveyResponse): Int {
        return this.context.getDatabase().use {
            this.update(
                SurveyResponse.TABLE_NAME,
                SurveyResponse.COLUMN_SURVEYCOMPLETED to surveyQuestions.isCompleted,
                SurveyResponse.COLUMN_STARTED to surveyQuestions.isStarted,
                SurveyResponse.COLUMN_INITIAL_LOAD to surveyQuestions.isInitialLoaded,
                SurveyResponse.COLUMN_SUBMITTED to surveyQuestions.isSubmitted
            )
                .whereArgs(
                    "${SurveyResponse.COLUMN_ID} = {id} " +
                        "AND ${SurveyResponse.COLUMN_TRIPID} = {tripId}",
                    "id" to surveyQuestions.id!!,
                    "tripId" to surveyQuestions.tripId!!
                ).exec()
        }
    }

    /**
     * Deletes the header, then every option row of the survey (item choices and rating guide
     * alike, since no item id is filtered), then the items. For example, a survey with 3 items
     * returns 3, while a header with no items returns 0 even though the header was deleted.
     */
    fun deleteSurvey(id: String, tripId: String): Int {
        return this.context.getDatabase().use {
            Log.d(context, "DeleteSurvey", "Deleting survey id $id for trip $tripId")
            delete(SurveyResponse.TABLE_NAME,
                "${SurveyResponse.COLUMN_ID} = {id} "
                + "AND ${SurveyResponse.COLUMN_TRIPID} = {tripId}",
                "id" to id,
                "tripId" to tripId)

            delete(ItemSelectedOptions.TABLE_NAME,
                "${ItemSelectedOptions.COLUMN_PARENTID} = {id} "
                    + "AND ${ItemSelectedOptions.COLUMN_TRIPID} = {tripId}",
                "id" to id,
                "tripId" to tripId)

            // Row count of the survey item delete is the result
            delete(SurveyItemResponse.TABLE_NAME,
                "${SurveyItemResponse.COLUMN_PARENTID} = {id} "
                    + "AND ${SurveyItemResponse.COLUMN_TRIPID} = {tripId}",
                "id" to id,
                "tripId" to tripId)
        }
    }
}
