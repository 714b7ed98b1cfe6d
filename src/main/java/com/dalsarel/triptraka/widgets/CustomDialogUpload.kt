/*
 * Shows a confirmation dialog with an extra button for opening an image, and all three buttons
 * dismiss by default. The views are lateinit fields bound in onCreate, so every setter and hide
 * method needs the dialog to be created first. Callers supply their own actions through
 * setOnClickListener and setOpenImageListener. Those handlers replace the default ones, so they no
 * longer dismiss the dialog by themselves.
 */
package com.dalsarel.triptraka.widgets

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.dalsarel.triptraka.R

class CustomDialogUpload(context: Context) : Dialog(context) {
    private var onClickListener: View.OnClickListener? = null
    private lateinit var txtDescription: TextView
    private lateinit var txtTitle: TextView
    private lateinit var txtQuestion: TextView
    private lateinit var btnOk: Button
    private lateinit var btnCancel: Button
    private lateinit var btnOpenImage: Button

    fun setData(title: String, description: String, question: String) {
        // An empty part is hidden and is never shown again by a later call.
        if (title.isEmpty()) txtTitle.visibility = View.GONE
        if (description.isEmpty()) txtDescription.visibility = View.GONE
        if (question.isEmpty()) txtQuestion.visibility = View.GONE
        // Title and description accept HTML markup; the question is set as plain text.
        txtTitle.text = Html.fromHtml(title)
        txtDescription.text = Html.fromHtml(description)
        txtQuestion.text = question
    }

    fun setConfirmationText(text: String?) {
        btnOk.text = text
    }
    fun setCancelText(text: String?){
        btnCancel.text = text
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.view_custom_upload_dialog)
        txtDescription = findViewById(R.id.txt_description)
        txtTitle = findViewById(R.id.txt_title)
        txtQuestion = findViewById(R.id.txt_question)
        btnOk = findViewById(R.id.btn_confirm)
        btnOpenImage = findViewById(R.id.btn_openimage)
        btnCancel = findViewById(R.id.btn_cancel)
        btnCancel.setOnClickListener { dismiss() }
        btnOk.setOnClickListener {
            dismiss()
        }
        btnOpenImage.setOnClickListener {
            dismiss()
        }
    }

    fun setOnClickListener(listener: View.OnClickListener, cancelListener: View.OnClickListener?) {
        onClickListener = listener
        // The lambda reads onClickListener at click time, so the listener stored by the latest
        // call is the one that runs.
        btnOk.setOnClickListener(View.OnClickListener { v -> onClickListener?.onClick(v) })
        // A null cancel listener keeps the default dismiss handler on the cancel button.
        if (cancelListener != null) {
            btnCancel.setOnClickListener(cancelListener)
        }
    }

    fun setOpenImageListener(openImageListener: View.OnClickListener) {
        // This replaces the default dismiss, so the dialog stays open after the image action
        // unless the listener closes it.
        btnOpenImage.setOnClickListener(View.OnClickListener { v -> openImageListener.onClick(v) })
    }

    fun hideCancel() {
        btnCancel.visibility = View.GONE
    }

    fun hideConfirmation() {
        btnOk.visibility = View.GONE
    }
}
