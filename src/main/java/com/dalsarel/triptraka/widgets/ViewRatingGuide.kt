/*
 * Shows one rating option as a title above its value in a small inflated layout.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.models.ItemSelectedOptions

class ViewRatingGuide :LinearLayout {

    private lateinit var txtTitle: TextView
    private lateinit var txtValue: TextView

    constructor(context: Context): super(context){
        init()
    }
    constructor(context: Context, attrs: AttributeSet): super(context, attrs){
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr){
    }

    /**
     * Only the Context constructor calls this, and the lateinit views must be bound here before
     * setData is used.
     */
    fun init(){
        View.inflate(context, R.layout.view_rating_guide, this)
        txtTitle = findViewById(R.id.txt_title)
        txtValue = findViewById(R.id.txt_value)
    }

    fun setData(item: ItemSelectedOptions){
        // Each space becomes a line break, so "Very good" shows on two lines; a null text throws.
        val title = item.text!!.replace(" ", "\n")
        txtTitle.text = title
        txtValue.text = item.value
    }

}
