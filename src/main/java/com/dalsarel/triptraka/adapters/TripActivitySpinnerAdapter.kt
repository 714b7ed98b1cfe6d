package com.dalsarel.triptraka.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.models.POI

/**
 * Lists the itinerary POIs as "date - name" rows. Adapts the caller's list, so POIs added to it
 * later show up after notifyDataSetChanged().
 */
class TripActivitySpinnerAdapter(context: Context, pois: ArrayList<POI>) :
    ArrayAdapter<POI>(context, R.layout.view_spinner_item, pois) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        label(super.getView(position, convertView, parent), position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        label(super.getDropDownView(position, convertView, parent), position)

    private fun label(view: View, position: Int): View {
        val poi = getItem(position)!!
        (view as TextView).text = "${poi.readableDate} - ${poi.name}"
        return view
    }
}
