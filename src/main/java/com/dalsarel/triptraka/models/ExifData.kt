/*
 * Holds an optional map location and an optional date string; both can be reassigned.
 */
package com.dalsarel.triptraka.models

import com.google.android.gms.maps.model.LatLng

data class ExifData(var location: LatLng?, var date: String?)
