/*
 * Binds one waiver into a list row and forwards taps on its main layout to a shared click
 * listener. The views are looked up once in the constructor, so rebinding a recycled row only
 * resets their contents.
 */
package com.dalsarel.triptraka.holders

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.WaiverResponse
import com.dalsarel.triptraka.widgets.BrTextView

class ActivityWaiverHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val txtName: TextView = itemView.findViewById(R.id.txt_name)
    private val txtTerms: BrTextView = itemView.findViewById(R.id.txt_terms)
    private val txtAccepted: TextView = itemView.findViewById(R.id.txt_accepted)
    private val vgMainLayout: ViewGroup = itemView.findViewById(R.id.layout_main)
    private val imgArrow: ImageView = itemView.findViewById(R.id.img_arrow)

    fun setData(waiverResponse: WaiverResponse) {
        txtName.text = waiverResponse.title
        txtTerms.text = Html.fromHtml(waiverResponse.terms)
        // accepted must be non-null, since a null value throws here before the arrow is styled.
        // When true the accepted label is shown; when false it is removed from the layout.
        txtAccepted.visibility = if (waiverResponse.accepted!!) View.VISIBLE else View.GONE

        // Tint and icon both follow accepted: true gives a primary-colored check, false a light
        // grey close icon.
        imgArrow.imageTintList = AppCompatResources.getColorStateList(itemView.context,
          if(waiverResponse.accepted!!)R.color.colorPrimary else R.color.colorLightGrey)
        imgArrow.setImageResource(if(waiverResponse.accepted!!)R.drawable.ic_check else R.drawable.ic_close)
    }

    fun setListener(itemClickListener: RecyclerItemClickListener) {
        // adapterPosition is read when the tap happens, not at bind time, so it matches the row's
        // current place; it can be RecyclerView.NO_POSITION while the row is being removed.
        vgMainLayout.setOnClickListener { v -> itemClickListener.onItemClickListener(v, adapterPosition) }
    }

}
