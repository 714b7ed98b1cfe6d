/*
 * Holds an upload's progress value for a sync id, together with its table and column-name
 * constants.
 */
package com.dalsarel.triptraka.models

class FileUploadProgress(
        var syncId: String? = null,
        var progress: Double = 0.0) {

    companion object {

        val TABLE_NAME = "fileupload"

        val COLUMN_ID = "id"

        val COLUMN_PROGRESS = "progress"

    }

}
