package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.widgets.CustomDialog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * OnClick listener delegate for declining the waiver on the select activity page.
 */
internal class WaiverDeclineClick(private val dialog: CustomDialog, private val cont: CancellableContinuation<Boolean>) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        // False means declined, and acceptWaiver is never called on this path.
        cont.resume(false)
    }
}
