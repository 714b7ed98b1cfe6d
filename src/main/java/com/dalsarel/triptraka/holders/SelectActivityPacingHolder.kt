/*
 * View holder for a pacing-selection row; its setData takes the selected pacing, a pacing response
 * listener and a post-trip flag.
 */
package com.dalsarel.triptraka.holders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.interfaces.OnPacingResponseListener

class SelectActivityPacingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setData(
        pacingSelected: String?,
        listener: OnPacingResponseListener,
        isPostTrip: Boolean
    ) {

    }
}
