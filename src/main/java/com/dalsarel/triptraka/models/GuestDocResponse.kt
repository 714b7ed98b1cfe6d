/*
 * Wraps the JSON Items array, which Gson maps into GuestDoc objects.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class GuestDocResponse(@SerializedName("Items") val items: List<GuestDoc>)
