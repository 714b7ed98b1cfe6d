/*
 * Shows an unread-chat notice built from a tagged string and reports row taps with the holder's
 * position.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener

class ChatNotifHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    private val txtTitle: TextView = itemView.findViewById(R.id.txt_title)

    fun setData(text: String) {
        // Every "CHAT - " match is stripped, so "CHAT - 3" becomes "You have 3 unread chat."; the
        // rest is not checked to be a number.
        val count = text.replace("CHAT - ".toRegex(), "")
        txtTitle.text = "You have $count unread chat."
    }

    fun setListener(recyclerItemClickListener: RecyclerItemClickListener) {
        itemView.setOnClickListener { v -> recyclerItemClickListener.onItemClickListener(v, adapterPosition) }
    }
}
