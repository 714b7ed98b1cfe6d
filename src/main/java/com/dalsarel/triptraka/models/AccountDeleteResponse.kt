/*
 * Gson maps the Success, Message and Code keys into nullable fields, and each stays null when its
 * key is absent.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class AccountDeleteResponse(@SerializedName("Success") val success: Boolean? = null,
                                 @SerializedName("Message") val message: String? = null,
                                 @SerializedName("Code") val code: String? = null)
