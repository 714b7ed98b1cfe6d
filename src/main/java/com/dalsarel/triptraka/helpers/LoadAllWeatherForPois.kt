/*
 * Loads weather for each POI of a trip in turn, tags each result with its POI id, appends it to
 * the given list and then resumes the continuation.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.Weather
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

suspend fun loadAllWeatherForPois(
    poiArrayList: ArrayList<POI>,
    tripId: String,
    arrayList: ArrayList<Weather>,
    cont: CancellableContinuation<ArrayList<Weather>>
) {
    poiArrayList.forEach {
        val manager = BrDataManager()
        val weather = manager.loadWeather(tripId, it.id!!, it.day!!)
        // POIs without weather are skipped, so the list can be shorter than the POI list.
        weather?.let {_weather ->
            _weather.poiId = it.id
            arrayList.add(_weather)
        }
    }
    if (cont.isActive) {
        cont.resume(arrayList)
    }
}
