/*
 * Binds one guest row in a RecyclerView list: setData writes the guest's name and id into two text
 * views, and setListener forwards taps on the main layout to a RecyclerItemClickListener with the
 * holder's current adapter position.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.Guest

class GuestHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val txtId: TextView = itemView.findViewById(R.id.txt_id)
    private val txtName: TextView = itemView.findViewById(R.id.txt_name)
    private val vgMainLayout: ViewGroup = itemView.findViewById(R.id.layout_main)

    fun setData(guest: Guest) {
        txtName.text = guest.name
        txtId.text = guest.id
    }

    /**
     * The position is read when the tap happens, not at bind time, so it stays correct after items
     * shift.
     */
    fun setListener(itemClickListener: RecyclerItemClickListener) {
        vgMainLayout.setOnClickListener { view ->
            itemClickListener.onItemClickListener(view, adapterPosition)
        }
    }
}
