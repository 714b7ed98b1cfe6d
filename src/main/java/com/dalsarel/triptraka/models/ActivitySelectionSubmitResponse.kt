/*
 * Gson model for the reply to a selection submission; a key absent from the JSON leaves its field
 * null.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class ActivitySelectionSubmitResponse (
    @SerializedName("Id")
    var id :  String? = null,
    @SerializedName("Success")
    var success : Boolean? = null,
    @SerializedName("Message")
    var message : String? = null,
    @SerializedName("Code")
    var code : String? = null

)
