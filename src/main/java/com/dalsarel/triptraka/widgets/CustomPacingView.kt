/*
 * Compound pacing option that inflates an icon and label layout and stores an id in setData.
 * setSelected later compares a given id with that stored one and restyles the view, so a group of
 * these views can show which option is chosen.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.dalsarel.triptraka.R

class CustomPacingView : LinearLayout {

    constructor (context: Context) : super(context) { init(context) }
    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context) }

    lateinit var imgIcon: ImageView
    lateinit var txtLabel: TextView
    var paceId: String = ""

    private fun init(context: Context){
        View.inflate(context, R.layout.view_custom_pacing, this)

        imgIcon = findViewById(R.id.img_icon)
        txtLabel = findViewById(R.id.txt_label)
    }

    fun setData(name: String, id: String){
        txtLabel.text = name

        paceId = id

        // Only "REG", "ACT" and "GEN" set an icon; any other id leaves whatever image the icon
        // already had.
        when (id) {
            "REG" -> imgIcon.setImageResource(R.drawable.pace_standard)
            "ACT" -> imgIcon.setImageResource(R.drawable.pace_active)
            "GEN" -> imgIcon.setImageResource(R.drawable.pace_gentle)
        }
    }

    fun setSelected(id: String){
        // Compares by string equality against the id from setData, so call setData first. A match
        // fills the background and turns the text and icon white; anything else draws a bordered
        // background with primary-colour text and icon.
        if (id == paceId){
            background = resources.getDrawable(R.drawable.shape_primary_color_selected)
            txtLabel.setTextColor(resources.getColor(android.R.color.white))
            imgIcon.setImageTintList(AppCompatResources.getColorStateList(context, android.R.color.white))
        }else{
            background = resources.getDrawable(R.drawable.shape_light_grey_border)
            txtLabel.setTextColor(resources.getColor(R.color.colorPrimary))
            imgIcon.setImageTintList(AppCompatResources.getColorStateList(context, R.color.colorPrimary))
        }
    }
}
