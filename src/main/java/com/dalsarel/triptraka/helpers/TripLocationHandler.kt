/*
 * Turns an untyped GeoJSON-style result into a LatLng by round-tripping it through Gson into a
 * JSONObject.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import org.json.JSONObject

internal class TripLocationHandler(
    private val callback: (LatLng?) -> Unit
): (Pair<Any?, ErrorResponse>?) -> Unit {

    override fun invoke(pair: Pair<Any?, ErrorResponse>?) {
        if (pair?.first != null) {
            // A missing geometry object or coordinates array throws NullPointerException at the !!
            // operators.
            val result = JSONObject(Gson().toJson(pair.first))
                .optJSONObject("geometry")!!.optJSONArray("coordinates")!!
            // GeoJSON coordinates are ordered [longitude, latitude]
            val lat = result.get(1) as Double
            // Both casts throw if a coordinate is parsed as anything other than a Double.
            val lon = result.get(0) as Double

            val latLong = LatLng(lat, lon)
            callback(latLong)

        } else {
            // A null pair or a null first value reports null.
            callback(null)
        }
    }

}
