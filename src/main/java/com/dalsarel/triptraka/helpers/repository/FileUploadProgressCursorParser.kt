/*
 * Maps a cursor to at most one FileUploadProgress with Anko's reflective classParser; parseOpt
 * gives null for an empty cursor and throws for more than one row.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor

import com.dalsarel.triptraka.models.FileUploadProgress

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

internal object FileUploadProgressCursorParser : (Cursor) -> FileUploadProgress? {
    override fun invoke(cursor: Cursor): FileUploadProgress? = cursor.parseOpt(classParser<FileUploadProgress>())
}
