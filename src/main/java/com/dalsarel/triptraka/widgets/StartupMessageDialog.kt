/*
 * Shows a startup message in a dialog with no title bar, whose update, more-info and later buttons
 * depend on the StartupResponse given to setData. onCreate binds the views and wires the buttons,
 * and setData then fills and hides them. So setData must follow onCreate, which runs on the first
 * show or create call. It must also run before any button is clicked, since the listeners read the
 * lateinit message.
 */
package com.dalsarel.triptraka.widgets

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.models.StartupResponse

class StartupMessageDialog(context: Context) : Dialog(context) {

    private lateinit var txtTitle: TextView
    private lateinit var txtDescription: TextView
    private lateinit var btnUpdate: Button
    private lateinit var btnLater: Button
    private lateinit var btnMoreInfo: Button
    private lateinit var startupMessage: StartupResponse

    fun setData(startupMessage: StartupResponse, isAddBooking: Boolean = false) {
        this.startupMessage = startupMessage
        val title = startupMessage.title ?: ""
        // For the add-booking case the description uses disableAddBookingMessage and the title is
        // dropped; for example, isAddBooking true with a title of "Update" hides the title view
        // and shows only that message.
        val message = if (isAddBooking) startupMessage.disableAddBookingMessage ?: "" else startupMessage.message ?: ""
        val msgTitle = if (isAddBooking) "" else title

        if (msgTitle.isEmpty()) {
            txtTitle.visibility = View.GONE
        }
        if (message.isEmpty()) {
            txtDescription.visibility = View.GONE
        }
        txtTitle.text = Html.fromHtml(msgTitle)
        txtDescription.text = Html.fromHtml(message)

        // A forced upgrade removes the later button, and the update and more-info listeners then
        // skip dismiss, so the dialog cannot be closed through its buttons.
        if (startupMessage.forceUpgrade()) {
            btnLater.visibility = View.GONE
        }
        if (startupMessage.moreInforUrl == null) {
            btnMoreInfo.visibility = View.GONE
        }
        if (startupMessage.updateUrl == null) {
            btnUpdate.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.view_startupmessage_dialog)

        txtDescription = findViewById(R.id.txt_description)
        txtTitle = findViewById(R.id.txt_title)
        btnUpdate = findViewById(R.id.btn_update)
        btnLater = findViewById(R.id.btn_later)
        btnMoreInfo = findViewById(R.id.btn_moreinfo)

        btnUpdate.setOnClickListener {
            // The !! holds because setData hides this button when updateUrl is null.
            val url = startupMessage.updateUrl!!
            val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(myIntent)
            if (!startupMessage.forceUpgrade()) {
                dismiss()
            }
        }
        btnMoreInfo.setOnClickListener {
            val url = startupMessage.moreInforUrl!!
            val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(myIntent)
            if (!startupMessage.forceUpgrade()) {
                dismiss()
            }
        }
        btnLater.setOnClickListener {
            dismiss()
        }
    }

}
