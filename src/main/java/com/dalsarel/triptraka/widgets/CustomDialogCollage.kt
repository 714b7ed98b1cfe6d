package com.dalsarel.triptraka.widgets

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import com.dalsarel.triptraka.R

/**
 * Offers to send the added photos on as a collage ePostcard. Views are bound in onCreate, so
 * setOnClickListener must come after show().
 */
class CustomDialogCollage(context: Context) : Dialog(context) {
    private lateinit var btnOk: Button
    private lateinit var btnCancel: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.view_custom_dialog_collage)
        btnOk = findViewById(R.id.btn_confirm)
        btnCancel = findViewById(R.id.btn_cancel)
        // Both buttons dismiss by default until setOnClickListener replaces them.
        btnCancel.setOnClickListener { dismiss() }
        btnOk.setOnClickListener { dismiss() }
    }

    /**
     * The listeners replace the dismissing ones, so they must dismiss the dialog themselves. A null
     * cancelListener keeps the dismiss on cancel.
     */
    fun setOnClickListener(listener: View.OnClickListener, cancelListener: View.OnClickListener?) {
        btnOk.setOnClickListener(listener)
        if (cancelListener != null) {
            btnCancel.setOnClickListener(cancelListener)
        }
    }
}
