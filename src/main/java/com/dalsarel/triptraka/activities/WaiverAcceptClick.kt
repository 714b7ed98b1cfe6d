package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.widgets.CustomDialog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * OnClick listener delegate for accepting the waiver for the guest on the select activity page.
 */
internal class WaiverAcceptClick(private val dialog: CustomDialog, private val page: SelectActivityPage, private val guestId: String, private val cont: CancellableContinuation<Boolean>) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        // The waiver is recorded for the guest before resuming, so the awaiting code continues
        // after acceptance.
        page.acceptWaiver(guestId)
        cont.resume(true)
    }
}
