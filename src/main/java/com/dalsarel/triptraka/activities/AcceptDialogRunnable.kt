package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.models.TripActivity
import kotlinx.coroutines.CancellableContinuation
import java.util.Locale
import kotlin.coroutines.resume

/**
 * Runnable delegate to show the activity's accept message on the select activity page and resume with the guest's choice.
 */
internal class AcceptDialogRunnable(private val page: SelectActivityPage,
                                    private val activity: TripActivity,
                                    private val isContactManager: BooleanArray,
                                    private val cont: CancellableContinuation<Boolean>) : Runnable {
    override fun run() {
        // acceptMessage must be non-null here, because the !! throws otherwise.
        val dialog = page.showAlertQuestion("", activity.acceptMessage!!, "")
        // Locale.ROOT keeps the case-insensitive match independent of the device locale. The
        // one-element array lets the caller read the flag after the dialog closes.
        if (activity.acceptMessage.lowercase(Locale.ROOT).contains("please contact your cruise manager")) {
            isContactManager[0] = true
            dialog.setConfirmationText("Ok")
        } else {
            dialog.setConfirmationText("Accept")
        }
        dialog.setCancelText("Cancel")
        dialog.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            // The flag is only ever set to true here, never reset.
            if (isContactManager[0]) {
                // the guest has to contact the cruise manager, so the activity is not accepted
                cont.resume(false)
            } else {
                cont.resume(true)
            }
        }, View.OnClickListener {
            dialog.dismiss()
            cont.resume(false)
        })
    }
}
