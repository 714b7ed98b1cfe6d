/*
 * Holds a JSON reply that wraps an id, a message, a code and coordinates around a nested
 * PostChunkStartRecord.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

/**
 * The record is null when the reply has no "Record" key.
 */
data class PostChunkStartResponse(
    @SerializedName("Id")
    val id: Int? = null,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("Code")
    val code: String? = null,
    @SerializedName("Lat")
    val lat: Double? = null,
    @SerializedName("Lon")
    val lon: Double? = null,
    @SerializedName("Record")
    val record: PostChunkStartRecord? = null
)
