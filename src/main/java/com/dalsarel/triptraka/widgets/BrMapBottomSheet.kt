/*
 * Extends MapBottomSheet with a weather button, an expandable row of daily forecasts, an
 * activities button and a view-map link. setWeatherUI fills the button from a Weather and keeps
 * that Weather, so a tap on the button can toggle the forecast through showWeatherData.
 * setSheetData shows the activities button, and shows the map link only for POIs that have a
 * destination map. sheetClose and hideUI collapse the forecast. The setters touch lateinit views,
 * so iniViews must run before any of them.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.Weather

class BrMapBottomSheet : MapBottomSheet {
    lateinit var btnWeather: ViewGroup
    lateinit var btnActivities: ViewGroup
    lateinit var viewWeatherData: ViewGroup
    lateinit var txtDayWeather: TextView
    lateinit var imgDayWeatherIcon: ImageView
    lateinit var txtViewMap: TextView
    lateinit var imgWeatherArrow: ImageView

    private var weatherSelected: Weather? = null

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    /**
     * The parent's setup runs first, and the map link starts hidden until setSheetData finds a
     * destination map.
     */
    override fun iniViews() {
        super.iniViews()
        btnActivities = findViewById(R.id.layout_btn_activity)
        btnWeather = findViewById(R.id.layout_btn_weather)
        viewWeatherData = findViewById(R.id.layout_weather_days)
        imgDayWeatherIcon = findViewById(R.id.img_day_weather_icon)
        txtDayWeather = findViewById(R.id.txt_day_weather)
        txtViewMap = findViewById(R.id.btn_viewmap)
        imgWeatherArrow = findViewById(R.id.img_arrow)
        btnWeather.setOnClickListener {
            // A tap before any setWeatherUI call does nothing.
            weatherSelected?.let {
                showWeatherData(weather = it)
            }
        }
        txtViewMap.visibility = View.GONE
    }

    fun setActivityClickListener(onClickListener: View.OnClickListener) {
        btnActivities.setOnClickListener(onClickListener)
    }

    fun setDestinationMapClickListener(onClickListener: View.OnClickListener) {
        txtViewMap.setOnClickListener(onClickListener)
    }

    fun setWeatherUI(weather: Weather) {
        weatherSelected = weather

        val day = weather.day
        if (day != null) {
            btnWeather.visibility = View.VISIBLE
            txtDayWeather.text = day.temperature
            // The icon name picks a PNG from the app assets; for example, an icon of sunny loads
            // sunny.png.
            val icon = day.icon!!
            val bitmap = Utils.getBitmapFromAssets(context, "$icon.png")
            imgDayWeatherIcon.setImageBitmap(bitmap)
        } else
            hideUI() // the button and an open forecast of the port before
    }

    fun showWeatherData(weather: Weather) {
        // Acts as a toggle: an open forecast closes, and a closed one is rebuilt from scratch with
        // one ViewWeather row per day, so an empty list opens an empty row.
        if (viewWeatherData.visibility == View.VISIBLE)
            viewWeatherData.visibility = View.GONE
        else {
            val data = weather.dayData
            if (data != null) {
                viewWeatherData.visibility = View.VISIBLE
                viewWeatherData.removeAllViews()
                for (weatherDay in data) {
                    val weatherView = ViewWeather(context)
                    weatherView.setData(weatherDay)
                    viewWeatherData.addView(weatherView)
                }
            } else
                viewWeatherData.visibility = View.GONE
        }
        // The arrow turns 90 degrees while the forecast is open and returns to 0 when it is
        // closed.
        val arrowRotation = if (viewWeatherData.visibility == View.VISIBLE) 90f else 0f
        imgWeatherArrow.rotation = arrowRotation
    }

    override fun setSheetData(poi: POI) {
        super.setSheetData(poi)
        btnActivities.visibility = View.VISIBLE
        poiSelected = poi
        Log.d(context, "DESTMAP", poi.destinationMap.toString())
        val destinationMapKey = poi.destinationMap
        if (!destinationMapKey.isNullOrEmpty()) {
            txtViewMap.visibility = View.VISIBLE
        } else
            txtViewMap.visibility = View.GONE
    }

    override fun sheetClose() {
        super.sheetClose()
        // Resetting here means the next sheet opens with the forecast collapsed and the arrow
        // pointing back.
        viewWeatherData.visibility = View.GONE
        imgWeatherArrow.rotation = 0f
    }

    override fun hideUI() {
        btnWeather.visibility = View.GONE
        viewWeatherData.visibility = View.GONE
    }
}
