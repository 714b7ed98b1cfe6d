/*
 * Shows one day's weather in an inflated row, with temperature, description, time and an icon;
 * init binds the views and setData fills them from a Day.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.models.Day

class ViewWeather : LinearLayout{

    private lateinit var txtTemperature: TextView
    private lateinit var txtTime: TextView
    private lateinit var txtWeatherDesc: TextView
    private lateinit var imgIcon: ImageView


    constructor(context: Context): super(context){
        init()

    }
    constructor(context: Context, attrs: AttributeSet): super(context, attrs){

    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr){

    }

    /**
     * This is called only from the Context constructor, and setData reads the lateinit views, so
     * init must have run first.
     */
    fun init(){
        inflate(context, R.layout.view_weather_day, this)
        txtTemperature = findViewById(R.id.txt_weather_temperature)
        txtTime = findViewById(R.id.txt_weather_time)
        txtWeatherDesc = findViewById(R.id.txt_weather_desc)
        imgIcon = findViewById(R.id.img_weather_icon)
    }

    fun setData(day: Day){
        txtTemperature.text = day.temperature2
        txtWeatherDesc.text = day.name
        txtTime.text = day.readablehour
        // The icon name gets a .png suffix before it is looked up through
        // Utils.getBitmapFromAssets, so an icon of "sun" reads "sun.png".
        imgIcon.setImageBitmap(Utils.getBitmapFromAssets(context, "${day.icon}.png"))
    }

}
