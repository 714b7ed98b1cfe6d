/*
 * Binds one guest row in a selection list. setData first resets the arrow, pace section,
 * change-pace label and background alpha, since the holder is reused for other guests. It then
 * shows the pace, arrow and dimming that the given lists and map call for. setListener connects
 * the row and the change-pace label to callbacks. The change-pace click reads guestId and pacing,
 * which setData stores, so the holder must be bound before that click means anything.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.OnChangePaceListener
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.Guest

class SelectGuestHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val txtName: TextView = itemView.findViewById<TextView>(R.id.txt_name)
    private val vgMainLayout: ViewGroup   = itemView.findViewById<ViewGroup>(R.id.layout_main)
    private val vgLayoutBG: ViewGroup     = itemView.findViewById<ViewGroup>(R.id.layout_bg)
    private val imgArrow: ImageView     = itemView.findViewById<ImageView>(R.id.img_arrow)
    private val layoutPacing: LinearLayout   = itemView.findViewById<LinearLayout>(R.id.layout_pacing)
    private val txtPacing: TextView   = itemView.findViewById<TextView>(R.id.txt_pace)
    private val imgPace: ImageView   = itemView.findViewById<ImageView>(R.id.img_pace)
    private val txtChangePace: TextView = itemView.findViewById<TextView>(R.id.txt_change_pace)

    /**
     * These hold the bound guest's id and pace code for the change-pace callback; pacing stays ""
     * when selectedPaces has no entry for the guest.
     */
    var pacing : String = ""
    var guestId : String = ""
    fun setData(guest: Guest, selectedGuests : ArrayList<String>?, disabledGuests : ArrayList<String>?, selectedPaces : HashMap<String,String>, paceSelectable : Boolean){
        txtName.text = guest.name
        imgArrow.visibility = View.GONE
        layoutPacing.visibility = View.GONE
        txtChangePace.visibility = View.GONE
        pacing = ""
        vgLayoutBG.alpha = 1F
        // A guest with a null id throws here, so every bound guest must carry an id.
        guestId = guest.id!!
        if (paceSelectable) {
            txtChangePace.visibility = View.VISIBLE
        }
        if (selectedPaces.containsKey(guest.id)) {
            layoutPacing.visibility = View.VISIBLE
            pacing = selectedPaces[guest.id]!!
            // "GEN" maps to Gentle and "ACT" to Active; any other code falls back to Regular. For
            // example, selectedPaces {"g1":"ACT"} shows Active with pace_active for guest g1.
            if (pacing == "GEN") {
                txtPacing.text = "Gentle"
                imgPace.setImageResource(R.drawable.pace_gentle)
            } else if (pacing == "ACT") {
                txtPacing.text = "Active"
                imgPace.setImageResource(R.drawable.pace_active)
            } else {
                txtPacing.text = "Regular"
                imgPace.setImageResource(R.drawable.pace_standard)
            }
        }

        // A null list skips its check, and a guest may appear in both lists, getting both the
        // arrow and the half-transparent background.
        if (selectedGuests != null) {
            if (selectedGuests.contains(guest.id!!)) {
                imgArrow.visibility = View.VISIBLE
            }
        }
        if (disabledGuests != null && disabledGuests.contains(guest.id)) {
            vgLayoutBG.alpha = 0.5F
        }
    }

    /**
     * The row click reports adapterPosition, while the change-pace click reports
     * absoluteAdapterPosition together with the guestId and pacing captured at the last setData
     * call.
     */
    fun setListener(itemClickListener: RecyclerItemClickListener, changePaceListener: OnChangePaceListener?){
        vgMainLayout.setOnClickListener { view: View? ->
            itemClickListener.onItemClickListener(view,adapterPosition)
        }

        if (changePaceListener != null) {
            txtChangePace.setOnClickListener { view: View? ->
                changePaceListener.actionChange(absoluteAdapterPosition,guestId,pacing)
            }
        }
    }

}
