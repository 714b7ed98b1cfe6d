/*
 * Decides whether a trip-update sync job should be queued. It gathers unsynced photos, unsynced
 * notifications and the login state, and checks how long ago the deleted-updates call last ran.
 * Pending photos or notifications, or a stale or missing check time, enqueue
 * SyncTripUpdateService, but only while the user is logged in.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import android.content.Intent
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.services.BrLoginService
import com.dalsarel.triptraka.services.LoginStatus
import com.dalsarel.triptraka.services.SyncTripUpdateService
import org.jetbrains.anko.AnkoAsyncContext

class CheckSyncTaskCallback(
    private val ctx: Context,
) : (AnkoAsyncContext<DataManager>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<DataManager>) {
        val tripRepo = TripRepository(ctx)
        val unsyncedPhotos = tripRepo.findAllUnsyncPhotosFilteredByUploadCount()

        val accountRepo = AccountRepository(ctx)
        val unsyncedNotifications = accountRepo.getUnsyncedNotifications()

        val loginStatus = BrLoginService(ctx).isLoggedIn()

        var hasCalledTripUpdatedDeleted = false

        // Sync is due when the deleted-updates check never ran or ran more than 30 minutes ago
        Preferences(ctx).lastTripupdateDeletedCalled.apply {
            if (isNullOrEmpty()) {
                hasCalledTripUpdatedDeleted = true
            }else{
               val diff = Utils.getDateDifferenceMins(this)!!
                // Example: a difference of 31 minutes marks the check as due, while exactly 30
                // does not.
                if (diff.toInt() > 30) {
                    hasCalledTripUpdatedDeleted = true
                }
            }
        }

        // A logged-out user never gets work enqueued, even with unsynced photos or notifications.
        if ((unsyncedPhotos.isNotEmpty() || unsyncedNotifications.isNotEmpty() || hasCalledTripUpdatedDeleted)  && loginStatus == LoginStatus.LoggedIn) {

            val intent = Intent(ctx, SyncTripUpdateService::class.java)
            SyncTripUpdateService.enqueueWork(ctx, intent)
        }
    }
}
