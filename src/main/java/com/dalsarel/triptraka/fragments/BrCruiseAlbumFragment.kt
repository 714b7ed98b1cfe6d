/*
 * Handles taps on cruise album items that are trip updates. A normal photo opens its detail page.
 * A photo whose sync is still NOT_STARTED after three or more upload tries gets a failure dialog
 * instead. From that dialog the user can open the photo, retry the upload, or go to app support
 * with a preset message. A retry changes the photo's counters, saves them through TripRepository
 * and reloads the list with loadData.
 */
package com.dalsarel.triptraka.fragments

import android.view.View

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.activities.CruiseAlbumMainPage
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.TripUpdate

class BrCruiseAlbumFragment : CruiseAlbumFragment() {

    override fun onItemClickListener(v: View?, position: Int) {
        // Negative positions are ignored, and items that are not a TripUpdate fall through and do
        // nothing.
        if(position < 0) return

        if(arrayList[position] is TripUpdate){
            val photo = arrayList[position] as TripUpdate

            // Example: uploadTryCount 3 with status NOT_STARTED shows the dialog, and after one
            // retry the count becomes 2, so a later tap opens the photo instead.
            if(photo.syncStatus == TripUpdate.SyncStatus.NOT_STARTED.ordinal && photo.uploadTryCount >= 3){
                /**
                 * display details on why the image failed to upload
                 */
                val mainPage = activity as CruiseAlbumMainPage
                val dialog = mainPage.showUploadFailed(
                        getString(R.string.cruisealbum_dialoglog_failed_title),
                        getString(R.string.cruisealbum_dialog_failedupload_message),
                        "")

                dialog.setConfirmationText(getString(R.string.button_tryagain))
                dialog.setCancelText(getString(R.string.button_sendfeedback))

                dialog.setOpenImageListener {
                    dialog.dismiss()
                    brNavHelper.gotoMyPhoto(photo, 101)
                }

                dialog.setOnClickListener({
                    dialog.dismiss()
                    //Retry to upload again.
                    photo.uploadTryCount = photo.uploadTryCount - 1
                    //Indicate that we need to retry uploading from the failed chunk that happened last time.
                    photo.chunkRetryCount = photo.chunkRetryCount + 1

                    // With the threshold at 3, retries one to three keep the last chunk position,
                    // and only the fourth retry (count 4) clears it.
                    if(photo.chunkRetryCount > 3){
                        Log.i(mainContext, "CruiseAlbum", "Reset the chunk upload back to index 0")
                        //Indicate to retry from the start of the chunk upload.
                        photo.chunkCurrentUploaded = ""
                    }else{
                        Log.i(mainContext, "CruiseAlbum", "Retry uploading the chunk with retry count ${photo.chunkRetryCount}/3")
                    }

                    // The changed counters are saved before the reload so the list shows the
                    // updated state.
                    val tripRepo = TripRepository(mainContext)
                    tripRepo.updatePhotoSync(photo)

                    loadData()
                }, {
                    dialog.dismiss()

                    brNavHelper.gotoAppSupport(getString(R.string.appsupport_imageuploadfailed_message))
                })

                return
            }

            Log.i(mainContext, BrBaseActivity.LOG_TAG, String.format("Photo Selected: %1\$s \n", photo.image))

            brNavHelper.gotoMyPhoto(photo, 101)
        }
    }
}
