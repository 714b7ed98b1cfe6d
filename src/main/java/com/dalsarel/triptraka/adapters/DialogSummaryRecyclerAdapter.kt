/*
 * Shows a review list that mixes plain text headings with activity selections. Callers fill the
 * public arrayList and then notify the adapter. getItemViewType picks the row kind from each
 * element's class. onCreateViewHolder inflates the matching layout for that kind, and
 * onBindViewHolder casts the same element to fill the row. Activity rows also get the activities
 * and guests lists passed to the constructor.
 */
package com.dalsarel.triptraka.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.holders.HeaderHolder
import com.dalsarel.triptraka.holders.SelectActivitySummaryHolder
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.ActivitySelectionItemRequest
import com.dalsarel.triptraka.models.Guest
import com.dalsarel.triptraka.models.TripActivity

public open class  DialogSummaryRecyclerAdapter(
    var context: Context,
    val activities:List<TripActivity> ,
    val guests:List<Guest> ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

public var recyclerItemClickListener:RecyclerItemClickListener?
    init {
        recyclerItemClickListener=null
    }
    /**
     * Each element must be an ActivitySelectionItemRequest or a String. Any other type is routed
     * to the heading row, and the String cast in onBindViewHolder then throws.
     */
    public var arrayList: ArrayList<Any> = ArrayList();
    private val VT_SELECTIONS_TEXT: Int = 1
    private val VT_SELECTIONS_ACT: Int = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if(viewType==VT_SELECTIONS_ACT){
            var view: View = LayoutInflater.from(context).inflate(
                com.dalsarel.triptraka.R.layout.view_activityselection_summary, null)
            SelectActivitySummaryHolder(view)
        }else {
            var view: View = LayoutInflater.from(context).inflate(
                com.dalsarel.triptraka.R.layout.row_summarytext, null)
            HeaderHolder(view)
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's type was worked out from this same element at this position, so the cast in
        // each branch below matches it.
        var obj=arrayList.get(position)

        when(holder.itemViewType){
            // The whole activities and guests lists are passed with each request so the holder can
            // resolve what the request refers to.
            VT_SELECTIONS_ACT->(holder as SelectActivitySummaryHolder).setData(
                obj as ActivitySelectionItemRequest,
                activities,
                guests
            )
            else->(holder as HeaderHolder).setData(obj as String)
        }

    }

    override fun getItemCount(): Int {
        return arrayList.size
    }


    /**
     * For example, [String, request, request] gives types 1, 2, 2, so one heading row is followed
     * by two activity rows.
     */
    override fun getItemViewType(position: Int): Int {
        val item = arrayList.get(position)
        when (item) {
            is ActivitySelectionItemRequest -> return VT_SELECTIONS_ACT
            else -> return VT_SELECTIONS_TEXT

        }

    }


}
