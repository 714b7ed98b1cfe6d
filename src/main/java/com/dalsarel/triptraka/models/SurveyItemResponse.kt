/*
 * Holds one survey item as parsed from JSON by Gson, passed between Android components as a
 * Parcelable, and mapped to a local table through the companion's column names. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order. Each nullable number or boolean is sent
 * as a presence flag int followed by its value. selectedOptions is declared in the class body, so
 * it is never written to or read from the parcel.
 */
package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class SurveyItemResponse(
	val autoId: Int? = null,
	val questionId: String? = null,
	val tripId: String? = null,
	@SerializedName("Id")
	val id: String? = null,
	@SerializedName("TypeId")
	val typeId: Int? = null,
	@SerializedName("TypeName")
	val typeName: String? = null,
	@SerializedName("Title")
	val title: String? = null,
	@SerializedName("Description")
	val description: String? = null,
	@SerializedName("Mandatory")
	val mandatory: Boolean? = null,
	@SerializedName("Type")
	val type: Int? = null,
	@SerializedName("SelectOptionLabel")
	val selectOptionLabel: String? = null,
	var guestResponse:String? = null,
	@SerializedName("Direction")
	val direction: String? = null,
	@SerializedName("Order")
	val order: Int? = null
) : Parcelable {

	/**
	 * Because it sits outside the constructor, it is left out of equals, hashCode, copy and
	 * toString, and it is lost after parceling.
	 */
	@SerializedName("SelectOptions")
	var selectedOptions: ArrayList<ItemSelectedOptions>? = null

	/**
	 * True for any type other than 1, 2, 3, 4 and 13, including a null type.
	 */
	val isQuestion: Boolean
		get() = !(type == 3 || type == 13 || type == 4 || type == 2 || type == 1)

	fun hasResponse(): Boolean {
		// False for both a null and an empty response.
		return !guestResponse.isNullOrEmpty()
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) =
		with(parcel) {
			// A flag of 0 means null, and a flag of 1 means the next int is the value, so an
			// autoId of 7 writes 1 and then 7.
			if (autoId == null)
				parcel.writeInt(0)
			else {
				parcel.writeInt(1)
				parcel.writeInt(autoId)
			}
			writeString(questionId)
			writeString(tripId)
			writeString(id)
			if (typeId == null)
				parcel.writeInt(0)
			else {
				parcel.writeInt(1)
				parcel.writeInt(typeId)
			}
			writeString(typeName)
			writeString(title)
			writeString(description)
			if (mandatory == null)
				parcel.writeInt(0)
			else {
				parcel.writeInt(1)
				// The boolean goes as 1 or 0 after its flag, and createFromParcel rebuilds it with
				// != 0.
				parcel.writeInt(if (mandatory) 1 else 0)
			}
			if (type == null)
				parcel.writeInt(0)
			else {
				parcel.writeInt(1)
				parcel.writeInt(type)
			}
			writeString(selectOptionLabel)
			writeString(guestResponse)
			writeString(direction)
			if (order == null)
				parcel.writeInt(0)
			else {
				parcel.writeInt(1)
				parcel.writeInt(order)
			}
		}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<SurveyItemResponse> {
			override fun createFromParcel(parcel: Parcel) =
				with(parcel) {
					// Arguments are read by position in the order writeToParcel wrote them, and
					// Kotlin evaluates them left to right, so each flag is read before its value.
					SurveyItemResponse(
						if (readInt() == 0) null else readInt(),
						readString(),
						readString(),
						readString(),
						if (readInt() == 0) null else readInt(),
						readString(),
						readString(),
						readString(),
						if (readInt() == 0) null else readInt() != 0,
						if (readInt() == 0) null else readInt(),
						readString(),
						readString(),
						readString(),
						if (readInt() == 0) null else readInt()
					)
				}

			override fun newArray(size: Int) = arrayOfNulls<SurveyItemResponse?>(size)

		}

		/**
		 * These are plain vals rather than const, so Java callers reach them through Companion
		 * getters.
		 */
		val TABLE_NAME = "tbl_survey_item"
		val COLUMN_AUTOID = "auto_id"
		val COLUMN_PARENTID = "parent_id"
		val COLUMN_TRIPID = "tripId"
		val COLUMN_ID = "id"
		val COLUMN_TYPEID = "type_id"
		val COLUMN_TYPENAME = "type_name"
		val COLUMN_TITLE = "type_title"
		val COLUMN_DESCRIPTION = "description"
		val COLUMN_MANDATORY = "mandatory"
		val COLUMN_TYPE = "type"
		val COLUMN_SELECTED_OPTION = "selected_option_label"
		val COLUMN_RESPONSE = "guest_response"
		val COLUMN_DIRECTION = "direction"
		val COLUMN_ORDER = "order_item"
	}
}
