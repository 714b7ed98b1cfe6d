/*
 * Shows a confirmation dialog with a title, description, question and an explanation that expands
 * on tap, all built from a layout in onCreate. Every view field is lateinit and assigned only in
 * onCreate, so setData, the text setters, the listener setter and the hide methods need the dialog
 * to be created first, for example by showing it. By default both buttons only dismiss.
 * setOnClickListener replaces the confirm action, and it replaces the cancel action only when a
 * cancel listener is given.
 */
package com.dalsarel.triptraka.widgets

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.dalsarel.triptraka.R

class CustomDialog(context: Context) : Dialog(context) {
    private var onClickListener: View.OnClickListener? = null
    private lateinit var txtDescription: TextView
    private lateinit var txtTitle: TextView
    private lateinit var txtQuestion: TextView
    private lateinit var btnOk: Button
    private lateinit var btnCancel: Button
    private lateinit var txtWhatmean: TextView
    private lateinit var txtWhatmeanContent: TextView

    fun setData(title: String, description: String, question: String, centred: Boolean = true) {
        // An empty part is hidden, but nothing here makes it visible again, so a later call with
        // text leaves it hidden.
        if (title.isEmpty()) txtTitle.visibility = View.GONE
        if (description.isEmpty()) txtDescription.visibility = View.GONE
        if (question.isEmpty()) txtQuestion.visibility = View.GONE
        // Title and description are parsed as HTML, while the question is set as plain text.
        txtTitle.text = Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)
        txtDescription.text = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)
        txtQuestion.text = question
        // Only the non-centred case changes gravity; passing true keeps whatever gravity the
        // layout sets.
        if(!centred) {
          txtDescription.gravity = Gravity.LEFT
        }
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
        setContentView(R.layout.view_custom_dialog)
        txtDescription = findViewById(R.id.txt_description)
        txtTitle = findViewById(R.id.txt_title)
        txtQuestion = findViewById(R.id.txt_question)
        btnOk = findViewById(R.id.btn_confirm)
        btnCancel = findViewById(R.id.btn_cancel)
        txtWhatmean = findViewById(R.id.txt_whatmean)
        txtWhatmeanContent = findViewById(R.id.txt_whatmeancontent)
        btnCancel.setOnClickListener { dismiss() }
        btnOk.setOnClickListener { dismiss() }
        // Toggles the explanation text
        txtWhatmean.setOnClickListener{
            if(txtWhatmeanContent.getVisibility() == View.VISIBLE) {
                txtWhatmeanContent.setVisibility(View.GONE);
            } else {
                txtWhatmeanContent.setVisibility(View.VISIBLE);
            }
        }
    }

    fun setOnClickListener(listener: View.OnClickListener, cancelListener: View.OnClickListener?) {
        onClickListener = listener
        // The new handler replaces the dismissing one, so the dialog stays open after confirm
        // unless the listener closes it.
        btnOk.setOnClickListener(View.OnClickListener { v -> onClickListener?.onClick(v) })
        // With a null cancel listener, the default dismiss handler stays in place.
        if (cancelListener != null) {
            btnCancel.setOnClickListener(cancelListener)
        }
    }

    fun hideCancel() {
        btnCancel.visibility = View.GONE
    }

    fun hideConfirmation() {
        btnOk.visibility = View.GONE
    }

    fun setWhatMeanContent(content: String) {
        // Makes the toggle label visible and sets the text that tapping it shows or hides.
        txtWhatmean.visibility = View.VISIBLE
        txtWhatmeanContent.text = content
    }
}
