package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.widgets.CustomPaceDialog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * OnClick listener delegate for skipping the pace dialog on the select activity page.
 */
internal class PaceSkipClick(private val paceDialog: CustomPaceDialog, private val cont: CancellableContinuation<String>) : View.OnClickListener {
    override fun onClick(v: View?) {
        paceDialog.dismiss()
        // An empty string tells the awaiting caller that the pace was skipped.
        cont.resume("")
    }
}
