/*
 * Confirmation dialog listing the user's activity selections. onCreate builds one list whose first
 * entry is a fixed instruction string, followed by the selection items. It passes that list, along
 * with the activities and guests, to the summary adapter and finds the two buttons.
 */
package com.dalsarel.triptraka.widgets

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.adapters.DialogSummaryRecyclerAdapter
import com.dalsarel.triptraka.models.ActivitySelectionSubmitRequest
import com.dalsarel.triptraka.models.Guest
import com.dalsarel.triptraka.models.TripActivity

class CustomSelectionsSummaryDialog(context: Context, private val selections: ActivitySelectionSubmitRequest, val activities: List<TripActivity>, val guests: List<Guest>) : Dialog(context) {

    /**
     * Mixed-type rows: index 0 is the message String, and later entries come from
     * selections.items.
     */
    private var arrayList : ArrayList<Any> = ArrayList()
    private lateinit var txtCancel : Button
    private lateinit var txtOk : Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: DialogSummaryRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.view_dialog_summary)

        val context = context
        adapter = DialogSummaryRecyclerAdapter(context, activities, guests)

        val message = "These are all your chosen excursions.\n\nPlease confirm that these are accurate and then select the Yes button below to save them."
        arrayList.add(message)
        arrayList.addAll(selections.items)
        adapter.arrayList = arrayList
        txtCancel = findViewById(R.id.btn_cancel)
        txtOk = findViewById(R.id.btn_ok)

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * The buttons are lateinit and assigned in onCreate, which Dialog runs on first show. Calling
     * either setter earlier throws UninitializedPropertyAccessException. Dismissing is left to the
     * supplied listeners.
     */
    fun setListener(listener: View.OnClickListener){ txtOk.setOnClickListener(listener) }
    fun setCancelListener(listener: View.OnClickListener){ txtCancel.setOnClickListener(listener) }
}
