package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.widgets.CustomPaceDialog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * OnClick listener delegate for confirming the pace dialog on the select activity page.
 */
internal class PaceConfirmClick(private val paceDialog: CustomPaceDialog, private val cont: CancellableContinuation<String>) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The chosen pace is resumed as it is. Skipping resumes an empty string, so callers tell
        // the two apart by emptiness.
        val pace = paceDialog.paceSelected
        paceDialog.dismiss()
        cont.resume(pace)
    }
}
