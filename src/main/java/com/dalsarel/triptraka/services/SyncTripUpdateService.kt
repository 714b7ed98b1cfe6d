/*
 * Pushes locally stored trip updates (photo uploads, edits and deletes) to the server, one update
 * per run, and reports viewed notifications. onCreate builds the helpers and loads the unsynced
 * notifications, the chunking preference and the startup response. onHandleWork then checks the
 * logout flag and the connection, may sync deleted updates, takes the first pending update, marks
 * it PROCESSING and hands it to the edit, delete or upload path. Uploads go either as chunks
 * (uploadPostChunkStart, then uploadChunk) or as one file through an RxJava Flowable. Results
 * reach listeners as local broadcasts with action TAG, and failed uploads are reset to NOT_STARTED
 * so a later run picks them up again.
 */
package com.dalsarel.triptraka.services

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory

import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.ImageUtility
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.NetworkStatus
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.FileUploadProgress
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.StartupResponse
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.workers.FeedbackWorker

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync

/**
 * Work reaches this service only through enqueueWork in the companion object; onCreate runs before
 * onHandleWork, so the lateinit context and the helpers are set by the time work is handled.
 */
class SyncTripUpdateService : JobIntentService() {
    var tag: String = "SyncTripUpdate"
    /**
     * Holds the subscription of the whole-file upload only; onSuccess disposes it.
     */
    var mDisposable: Disposable? = null
    private var apiHelper: ApiHelper? = null
    private var tripUpdateList: List<TripUpdate>? = null
    private var tripRepository: TripRepository? = null
    private var brDataManager: BrDataManager? = null

    /**
     * Last fraction passed to onProgress; the chunked path passes values from 0.0 to 1.0.
     */
    var progressLog = 0.0
    lateinit var context: Context
    /**
     * Set true in onHandleWork and false in onDestroy.
     */
    var isIntentServiceRunning = false
    /**
     * Read from preferences in onCreate; it picks both which in-progress status is filtered out in
     * onHandleWork and which upload path actionUploadTripUpdate takes.
     */
    var isChunkingEnable = true

    //notification sync
    private var notifications: List<NotificationItem>? = null
    /**
     * When this response has its logout flag set, onHandleWork returns before doing any work.
     */
    private var startupMessage:StartupResponse? = null

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        apiHelper = ApiHelper(context)
        tripRepository = TripRepository(context)
        brDataManager = BrDataManager()
        // Loaded once per service instance, so a notification whose API call fails and is reset is
        // picked up again only when the service is next created.
        notifications = AccountRepository(context).getUnsyncedNotifications()
        isChunkingEnable = Preferences(context).chunkEnable
        startupMessage = BrAccountRepository(context).getStartupResponse()
        Log.i(context, BrBaseActivity.LOG_TAG, "Sync Service Starts\n")
    }


    override fun onHandleWork(intent: Intent) {
        startupMessage?.let {
            if (it.logout) return
        }

        // Blocks on get() until the ping finishes; any status other than CONNECTED ends the run
        // before any local data is touched.
        val status = ApiHelper(MainApplication.appContext()).pingConnection(3000).get()

        if (status != NetworkStatus.CONNECTED) {
            Log.i(context,"NetworkStatus", "Tripupdate service ended. No connection available.")
            return
        }

        val p = Preferences(context)
        val lastCall = p.lastTripupdateDeletedCalled
        Log.i(context, tag, lastCall)
        // Deleted-update sync runs when no earlier call is stored or when the helper reports more
        // than 30 minutes since it, e.g. 45 runs it and 20 skips it; tripActiveId must be non-null
        // here or the !! throws.
        if (lastCall.isNullOrEmpty() ||  Utils.getDateDifferenceMins(lastCall)!!.toInt() > 30) {
            BrDataManager().syncDeletedTripUpdates(p.tripActiveId!!)
        }

        tripUpdateList = BrDataManager().allUnsyncPhotosFilteredByUploadCount()
        // Drops items already in the in-progress status of the current mode, PROCESSING_CHUNK when
        // chunking and PROCESSING otherwise.
        tripUpdateList = if ( isChunkingEnable) {
            tripUpdateList!!.filter { it.syncStatus != TripUpdate.SyncStatus.PROCESSING_CHUNK.ordinal }
        } else  {
            tripUpdateList!!.filter { it.syncStatus != TripUpdate.SyncStatus.PROCESSING.ordinal }
        }
        if (tripUpdateList!!.isEmpty()) {
            Log.i(context, tag, "No Updates Found")
            return
        }

        // Checked after the list above, so an empty pending list returns before both this check
        // and the notification sync below.
        val tripUpdatesProcessing = if ( isChunkingEnable ) {
            BrDataManager().processingChunkUpdates()
        } else {
            BrDataManager().processingUpdates()
        }

        if (!isIntentServiceRunning) {
            isIntentServiceRunning = true
        }

        Log.i(context, tag, "${tripUpdateList!!.size} Pending Updates Found")

        // Each notification is marked synced locally before the API call; a null callback result
        // flips it back to unsynced. This runs before the processing check, so it happens even
        // when an upload is still in flight.
        if (notifications != null) {
            Log.i(context, tag, "${notifications!!.size} Pending Notification Suync Found")
            notifications!!.forEach({ item ->
                item.isSynced = true
                AccountRepository(context).updateNotification(item)
                BrApiHelper(context).viewedNotification(item.id!!,true, {
                    if (it == null) {
                        item.isSynced = false
                        AccountRepository(context).updateNotification(item)
                    }
                })
            })
        }

        // While any update is still processing, no new one starts, which keeps at most one update
        // in flight per mode.
        if (tripUpdatesProcessing.isNotEmpty()) {
            Log.i(context, tag, "Trip update still processing")
            return
        } else {
            // Only the first pending item is handled in this run; the rest wait for later runs.
            val tripUpdate = tripUpdateList!![0]
            Log.i(context, tag, "Trip update start ${tripUpdate.localImage}")
            // Status and try count are saved before the async work starts, so the next run sees
            // this item as taken.
            tripUpdate.syncStatus = TripUpdate.SyncStatus.PROCESSING.ordinal
            if (tripUpdate.flag == TripUpdate.Flag.UPLOAD.ordinal) {
                // Only uploads count tries. uploadFailed sends feedback from 3 tries on, and the
                // chunked path treats a count above 1 as a retry.
                tripUpdate.uploadTryCount += 1
            }

            // Items that already have a server id are saved with updatePhoto; the others are saved
            // with updatePhotoSync.
            if (tripUpdate.id != null) {
                tripRepository!!.updatePhoto(tripUpdate)
            } else {
                tripRepository!!.updatePhotoSync(tripUpdate)
            }
            if (tripUpdate.flag == TripUpdate.Flag.EDIT.ordinal) {
                 actionEditTripUpdate(tripUpdate)
            } else if (tripUpdate.flag == TripUpdate.Flag.DELETE.ordinal) {
                 actionDeleteTripUpdate(tripUpdate)
            } else {
                actionUploadTripUpdate(tripUpdate)
            }
        }
    }

    private fun actionDeleteTripUpdate(item: TripUpdate) {
        Log.i(context, BrBaseActivity.LOG_TAG, "Sync Delete ${item.id}")
        // Runs on GlobalScope, so onHandleWork returns before the delete finishes; a null result
        // is only logged, and unlike edit no broadcast is sent.
        GlobalScope.launch {
            var result = brDataManager!!.deletePhoto(item,true)
            if (result == null) {
                syncFailed(item)
            }

            BrDataManager().checkSyncTask()
            Log.i(context, BrBaseActivity.LOG_TAG, "Sync Deleted ${item.id}")
        }
    }

    private fun actionEditTripUpdate(item: TripUpdate) {
        Log.i(context, BrBaseActivity.LOG_TAG, "Sync Edit ${item.id}")
        GlobalScope.launch {
            // A null result logs the failure and broadcasts "Failed"; any other result broadcasts
            // "Success" through onSuccess.
            var result = brDataManager!!.editPhoto(item,true)

            if (result == null) {
                syncFailed(item)
            }

            BrDataManager().checkSyncTask()
            Log.i(context, BrBaseActivity.LOG_TAG, "Sync Edited ${item.id}")
            if (result != null) {
                onSuccess()
            } else {
                sendBroadcastMeaasge("Failed")
            }
        }
    }

    /**
     * doAsync runs the body on a background thread, so onHandleWork returns before the upload
     * ends.
     */
    private fun actionUploadTripUpdate(item: TripUpdate) = doAsync {
        Log.i(context, BrBaseActivity.LOG_TAG, "${Date()} Sync Upload ${item.localImage}")
        if (isChunkingEnable) {
            // An id of null or 0 means chunk start has not yet stored a server id. The try count
            // is raised before this point, so a count above 1 means an earlier attempt was made,
            // and the server is asked about the sync id before any new start is posted. If that
            // status callback gets null, neither branch runs.
            if (item.id == null || item.id == 0) {
                if (item.uploadTryCount > 1) {
                    Log.i(context, tag, "Post chunk start checking sync status for sync id ${item.syncId}")
                    BrApiHelper(context).tripUpdateSyncStatus(item.syncId!!) {
                        it?.let {
                            if (it.tripUpdate?.id != null) {
                                Log.i(context, tag, "Post chunk is already uploaded to the server ${item.syncId}")
                                it.tripUpdate?.id?.let {
                                    // The server already holds the post, so its id is stored and
                                    // the chunks resume where they left off instead of a second
                                    // post being started.
                                    item.id = it
                                    tripRepository!!.updatePhoto(item)
                                    uploadChunk(item)
                                }
                            }
                            else {
                                Log.i(context, tag, "Post chunk is not yet uploaded to the server ${item.syncId}")
                                uploadPostChunkStart(item)
                            }
                        }
                    }
                }
                else {
                    uploadPostChunkStart(item)
                }
            }
            else {
                // A stored id means the start already succeeded, so only the remaining chunks are
                // sent.
                uploadChunk(item)
            }
        }
        else {
            // The whole upload sends the low-res copy too; it is made here as the chunked start makes it.
            if (item.lowResImage === null) {
                val trip = BrTripRepository(context).find(item.tripId!!).get()
                item.lowResImage = ImageUtility.saveBitmapToFile(context, ImageUtility.resizeImage(item.localImage!!, trip?.gpsDevice?.lowResMaxPixels ?: 2480).get(), false)
            }
            // addPhoto gets the emitter for progress events. A null response fails the upload;
            // success stores the id, sets DONE and resets tries; code -21 is set to DONE without
            // an id; any other code fails. Completing the emitter runs the last subscribe handler,
            // which calls onSuccess only for DONE, so -21 also broadcasts "Success".
            mDisposable = Flowable.create(FlowableOnSubscribe<FileUploadProgress> { emitter ->
                try {
                    apiHelper!!.addPhoto(item, emitter, true, { response ->
                        if (response == null) {
                            uploadFailed(item)
                        } else if (response.success!!) {
                            Log.i(context, tag, "${Date()} Sync Upload Success ${item.image}")
                            item.id = response.id
                            item.syncStatus = TripUpdate.SyncStatus.DONE.ordinal
                            item.uploadTryCount = 0
                            tripRepository!!.updatePhotoSync(item)
                            BrDataManager().checkSyncTask()
                        } else {
                            if (response.code != null && response.code == -21) {
                                Log.i(context, BrBaseActivity.LOG_TAG, "${Date()} Sync Upload Failed ${response.message}")
                                item.syncStatus = TripUpdate.SyncStatus.DONE.ordinal
                                tripRepository!!.updatePhotoSync(item)
                            } else {
                                Log.i(context, BrBaseActivity.LOG_TAG, "${Date()} Error Message: ${response.message}")
                                uploadFailed(item)
                            }
                            BrDataManager().checkSyncTask()
                        }

                        if (MainApplication.getInstance() != null) {
                            MainApplication.getInstance()!!.albumNeedsReload = true
                        }
                        emitter.onComplete()
                    })
                } catch (e: Exception) {
                    // An exception thrown by addPhoto reaches onErrors, which only broadcasts and
                    // logs, so the item keeps the PROCESSING status set in onHandleWork.
                    emitter.tryOnError(e)
                }
            }, BackpressureStrategy.LATEST)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ tripDataUpload -> onProgress(tripDataUpload) }, { throwable -> onErrors(throwable) }) { if (item.syncStatus == TripUpdate.SyncStatus.DONE.ordinal) onSuccess() }
        }
    }

    /**
     * chunkCurrentUploaded is a comma-separated list of the chunk indices sent so far, and sending
     * resumes after the last one: "0,1,2" gives 3 and "" gives 0. It must be non-null, and its
     * last entry must parse as an Int.
     */
    fun uploadChunk(item: TripUpdate) {
        val chunkCurrentUploaded = item.chunkCurrentUploaded!!
        var i: Int = 0
        if (chunkCurrentUploaded.isNotEmpty()) {
            val chunks = chunkCurrentUploaded.split(",")
            i = chunks.last().toInt() + 1
        }
        BrDataManager().uploadChunk(item, i, { success, uploadComplete ->
            if (success) {
                // Counts the list entries read in the callback against totalChunk, e.g. "0,1,2,3"
                // with 8 chunks gives 0.5.
                val percent =
                    item.chunkCurrentUploaded!!.split(",").size.toDouble() / item.totalChunk.toDouble()
                onProgress(FileUploadProgress(item.syncId, percent))

                if (uploadComplete) {
                    onSuccess()
                }
            } else {
                uploadFailed(item)
            }

            BrDataManager().checkSyncTask()
        })
    }

    fun uploadPostChunkStart(item: TripUpdate) {
        Log.i(context, tag, "Post chunk start for syncid ${item.syncId} ${item.localImage}")
        // A new timestamp and an emptied chunk list make any later uploadChunk start at index 0.
        item.timestamp = Utils.getTimeStamp()
        item.chunkCurrentUploaded = ""

        // The low-res copy uses the device's lowResMaxPixels, or 2480 when the trip or device is
        // missing.
        if (item.lowResImage === null) {
            val trip = BrTripRepository(context).find(item.tripId!!).get()
            val resizeWidth = trip?.gpsDevice?.lowResMaxPixels ?: 2480
            val bitmap = ImageUtility.resizeImage(item.localImage!!, resizeWidth).get()
            item.lowResImage = ImageUtility.saveBitmapToFile(context, bitmap!!, false)
        }

        val mime = ImageUtility.getMimeType(context, item.localImage!!)
        // HEIC files are decoded and saved again as JPG, and localImage then points to the new
        // file, so chunks and any later retry use the JPG.
        if (mime != null && mime.contains("heic")) {
            var bitmap = BitmapFactory.decodeFile(item.localImage)
            val newImage = ImageUtility.convertImageToJpg(context, bitmap)
            Log.i(context, tag, "Post chunk start updated the image format to jpg ${item.syncId} ${item.localImage}")
            item.localImage = newImage
        }

        // The changed item is saved and 0 progress is broadcast before the API call, so listeners
        // see the upload begin.
        tripRepository!!.updatePhotoSync(item)
        onProgress(FileUploadProgress(item.syncId,0.0))

        // The callback gets a pair; the first part is the API response and the second is only
        // logged when the first is null. Only code "1" goes on, and every other outcome, including
        // a null pair, resets the item and calls uploadFailed.
        apiHelper!!.postChunkStart(item) { postChunkStartResponse ->
            postChunkStartResponse?.let {
                if (it.first != null) {
                    val response = it.first!!
                    if (response.code == "1") {
                        val id = response.id

                        val trip = BrTripRepository(context).find(item.tripId!!).get()
                        // With a device present, allowHiResImages must be non-null; without a
                        // device the low-res copy is sent.
                        val allowHiRes = if (trip?.gpsDevice != null) trip.gpsDevice!!.allowHiResImages!! else false
                        var imagePath = if (allowHiRes) item.localImage else item.lowResImage
                        if (!allowHiRes) {
                            Log.d(context, tag, "Allow HiRes is disabled. Sending low res image")
                        }
                        val chunks = Utils.getChunkByteArray(context, imagePath!!)
                        // When no chunk array is returned, nothing further happens and the item
                        // keeps its saved status.
                        if (chunks != null) {
                            val totalChunk = chunks.size
                            item.id = id
                            item.uploadTryCount = 0
                            item.totalChunk = totalChunk
                            // Id, reset tries and totalChunk are saved before the first chunk goes
                            // out, so a retry takes the resume path in actionUploadTripUpdate.
                            tripRepository!!.updatePhotoSync(item)
                            //start uploading chunk
                            BrDataManager().uploadChunk(item, 0, { success, uploadComplete ->
                                if (success) {
                                    // After the first chunk exactly one of totalChunk chunks is
                                    // sent, e.g. 4 chunks give 0.25.
                                    val percent = 1.0 / item.totalChunk.toDouble()
                                    onProgress(FileUploadProgress(item.syncId, percent))
                                    if (uploadComplete) {
                                        onSuccess()
                                    }
                                } else {
                                    uploadFailed(item)
                                }

                                BrDataManager().checkSyncTask()
                            })
                        }
                    } else {
                        Log.e(context, tag, "Error post chunk start from api $response")
                        item.syncStatus = TripUpdate.SyncStatus.NOT_STARTED.ordinal
                        tripRepository!!.updatePhotoSync(item)
                        uploadFailed(item)
                    }
                } else {
                    Log.e(context, tag, "Error post chunk start from api ${it.second}")
                    item.syncStatus = TripUpdate.SyncStatus.NOT_STARTED.ordinal
                    tripRepository!!.updatePhotoSync(item)
                    uploadFailed(item)
                }
            } ?: let {
                Log.e(context, tag, "Chunk start failed. Please check internet connection")
                item.syncStatus = TripUpdate.SyncStatus.NOT_STARTED.ordinal
                tripRepository!!.updatePhotoSync(item)
                uploadFailed(item)
            }
        }
    }

    /**
     * Resets the item to NOT_STARTED so a later run retries it, then deletes its progress row;
     * autoId must be non-null.
     */
    fun uploadFailed(item: TripUpdate) {
        item.syncStatus = TripUpdate.SyncStatus.NOT_STARTED.ordinal
        tripRepository!!.updatePhotoSync(item)
        tripRepository!!.deleteProgress(item.autoId!!)
        Log.d(context, tag, "Tripupdate failed to upload. Try count ${item.uploadTryCount}")
        // From the third try on, a feedback worker is queued that needs a connection and a battery
        // that is not low. With APPEND on the unique name "worker_feedback", each new request runs
        // after any pending one and does not replace it.
        if (item.uploadTryCount >= 3) {
            Log.d(context, tag, "Sending internal feedback")
            val builder = Data.Builder()
            builder.putString("message", "An error occurred sending trip update")
            builder.putString("tripId", item.tripId)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true).build()
            val workRequest = OneTimeWorkRequest.Builder(FeedbackWorker::class.java).setConstraints(constraints)
            val data = builder.build()
            WorkManager.getInstance(context).enqueueUniqueWork("worker_feedback", ExistingWorkPolicy.APPEND, workRequest.setInputData(data).build())
        }


        Log.i(context, BrBaseActivity.LOG_TAG, "${Date()} Sync Upload Failed ${item.image}")
        sendBroadcastMeaasge("Failed")
    }

    /**
     * Only logs; callers send any broadcast themselves.
     */
    private fun syncFailed(tripUpdate: TripUpdate) {
        Log.i(context, BrBaseActivity.LOG_TAG, "Sync Failed ${tripUpdate.id}")
    }

    private fun onErrors(throwable: Throwable) {
        sendBroadcastMeaasge("Error in file upload ${throwable.message}")
        Log.e(context, tag, "onErrors: ", throwable)
    }

    /**
     * progress must be non-null; the percent in the message is truncated, e.g. 0.256 shows as 25.
     */
    fun onProgress(fileUploadProgress: FileUploadProgress) {
        val progress = fileUploadProgress.progress?.toDouble()
        progressLog = progress!!
        sendBroadcastMeaasge(
                "Uploading in progress... " + (100 * progress).toInt(),
                fileUploadProgress
        )
        Log.d(context, tag, "onProgress: $progress, id: ${fileUploadProgress.syncId}")
    }

    /**
     * On the chunked path mDisposable is not set there, so only a subscription held from a
     * whole-file upload is disposed.
     */
    fun onSuccess() {
        sendBroadcastMeaasge("Success")
        mDisposable?.dispose()
    }

    /**
     * Listeners filter on action TAG and read "result"; "progress" and "sync_id" are present only
     * when a progress object is passed.
     */
    fun sendBroadcastMeaasge(
            message: String,
            fileUploadProgress: FileUploadProgress? = null
    ) {
        val intent = Intent(TAG)
        if (fileUploadProgress != null) {
            intent.putExtra("progress", fileUploadProgress.progress)
            intent.putExtra("sync_id", fileUploadProgress.syncId)
        }
        intent.putExtra("result", message)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(context, BrBaseActivity.LOG_TAG, "Sync Service Ended")
        isIntentServiceRunning = false
    }

    companion object {
        const val TAG = "broadcast.tripupdate.service"
        private const val JOB_ID = 1010
        /**
         * JobIntentService needs the same job id for every enqueue of one service class, so all
         * callers share JOB_ID.
         */
        fun enqueueWork(context: Context, work: Intent) {
           JobIntentService.enqueueWork(context, SyncTripUpdateService::class.java, JOB_ID, work)
        }
    }
}
