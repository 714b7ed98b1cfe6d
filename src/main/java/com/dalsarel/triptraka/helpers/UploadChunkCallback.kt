/*
 * Handles the server's answer for one uploaded chunk of a trip update. It records the chunk index
 * as uploaded. It marks the update DONE when the server reports completion or returns error code
 * 10 or 11. It writes the update's sync state through TripRepository and then passes two flags,
 * upload success and processing complete, to the caller's callback. A null response is only
 * logged.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.PostChunkResponse
import com.dalsarel.triptraka.models.TripUpdate

class UploadChunkCallback(
    private val tripUpdate: TripUpdate,
    private val dataManager: DataManager,
    private val chunkIndex: Int,
    private val callback: (Boolean, Boolean) -> Unit
) : (Pair<PostChunkResponse?, ErrorResponse?>?) -> Unit {
    override fun invoke(response: Pair<PostChunkResponse?, ErrorResponse?>?) {
        var uploadSuccess = false
        var processingComplete = false
        // Set to PROCESSING first; only the branches below move it on to DONE or NOT_STARTED.
        tripUpdate.syncStatus = TripUpdate.SyncStatus.PROCESSING.ordinal
        if (response != null) {
            val chunk = response.first
            val error = response.second
            if (chunk != null) {
                if (chunk.success!!) {
                    Log.i(
                        dataManager.context,
                        dataManager.tag,
                        "ChunkIndex $chunkIndex uploaded successfully with tripupdate id ${tripUpdate.id}"
                    )
                    Log.d(
                        dataManager.context,
                        dataManager.tag,
                        "ChunkIndex $chunkIndex Response: $chunk Total: ${tripUpdate.totalChunk}"
                    )
                    uploadSuccess = true
                    // chunkCurrentUploaded is a comma-separated list of uploaded indices, e.g. ""
                    // then "0" then "0,3"; a repeated index would be appended again.
                    tripUpdate.chunkCurrentUploaded += if (tripUpdate.chunkCurrentUploaded.isEmpty()) {
                        "$chunkIndex"
                    } else {
                        ",$chunkIndex"
                    }
                    // Both retry counters restart after any accepted chunk.
                    tripUpdate.uploadTryCount = 0
                    tripUpdate.chunkRetryCount = 0
                    if (chunk.completed!!) {
                        Log.i(
                            dataManager.context,
                            dataManager.tag,
                            "All chunks are uploaded for tripupdate ${tripUpdate.id}"
                        )
                        processingComplete = true
                        tripUpdate.syncStatus = TripUpdate.SyncStatus.DONE.ordinal
                    } else {
                        val chunkLists = tripUpdate.chunkCurrentUploaded.split(",")
                        // E.g. totalChunk 5 with "0,1,3" uploaded gives 5 - 3 = 2 remaining.
                        val remainingChunk = tripUpdate.totalChunk - chunkLists.size
                        Log.i(
                            dataManager.context,
                            dataManager.tag,
                            "$remainingChunk chunks remaining for tripupdate ${tripUpdate.id}"
                        )
                    }
                } else {
                    Log.e(
                        dataManager.context,
                        dataManager.tag,
                        "Failed uploading chunk $chunkIndex"
                    )
                }
            } else if (error != null) {
                // Error codes 10 and 11 are handled like a finished upload: both flags become true
                // and the status becomes DONE. Any other error code leaves both flags false.
                if (error.code == 10 || error.code == 11) {
                    uploadSuccess = true
                    tripUpdate.uploadTryCount = 0
                    processingComplete = true
                    tripUpdate.syncStatus = TripUpdate.SyncStatus.DONE.ordinal
                    Log.e(
                        dataManager.context,
                        dataManager.tag,
                        "Error uploading chunk $chunkIndex from api. ${error.message}"
                    )
                    Log.i(
                        dataManager.context,
                        dataManager.tag,
                        "Update ${tripUpdate.id} updated the sync status to done"
                    )
                }
            }
        } else {
            Log.e(
                dataManager.context,
                dataManager.tag,
                "Error uploading chunk from api. Please check connection"
            )

        }

        // Unless this call succeeded, an update whose uploadTryCount has reached 3 is set back to
        // NOT_STARTED instead of staying PROCESSING.
        if (!uploadSuccess && tripUpdate.uploadTryCount >= 3) {
            tripUpdate.syncStatus = TripUpdate.SyncStatus.NOT_STARTED.ordinal
        }

        // Stored on every path, failures included, before the caller is told the outcome.
        TripRepository(dataManager.context).updatePhotoSync(tripUpdate)

        // First flag: the chunk was accepted (or error 10/11 came back); second: the whole update
        // is DONE.
        callback(uploadSuccess, processingComplete)
    }
}
