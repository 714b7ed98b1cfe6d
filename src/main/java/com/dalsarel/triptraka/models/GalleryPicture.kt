/*
 * One gallery image, given by its path, with optional coordinates, crop and remote flags, and a
 * content Uri. It is Parcelable so it can be passed between Android components. writeToParcel and
 * createFromParcel must write and read the fields in the same order. Each nullable coordinate is
 * encoded as a 0/1 presence flag, followed by the value only when the flag is 1.
 */
package com.dalsarel.triptraka.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.model.LatLng

data class GalleryPicture (var path: String,
                           var isRemote: Boolean = false,
                           var latitude: Double? = null,
                           var longitude: Double? = null,
                           var isCropped: Boolean = false,
                           var contentUri: Uri? = null) : Parcelable {

    /**
     * These fields are declared outside the constructor. So neither is written to the parcel,
     * compared by equals or carried by copy, and after unparcelling both are back at their
     * defaults.
     */
    var isSelected = false
    var tripUpdateId:Int = 0

    /**
     * A null location leaves the existing coordinates untouched.
     */
    fun setLocation(location: LatLng?) {
        if (location!=null) {
            latitude = location.latitude
            longitude = location.longitude
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(path)
        writeInt(if (isRemote) 1 else 0)

        if (latitude == null) writeInt(0)
        else {
            writeInt(1)
            writeDouble(latitude!!)
        }



        if (longitude == null) writeInt(0)
        else {
            writeInt(1)
            writeDouble(longitude!!)
        }

        writeInt(if (isCropped) 1 else 0)

        writeParcelable(contentUri, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GalleryPicture> {
        override fun createFromParcel(parcel: Parcel): GalleryPicture {
            return GalleryPicture(
                parcel.readString()!!,
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                parcel.readInt() != 0,
                parcel.readParcelable(GalleryPicture::class.java.classLoader))
        }

        override fun newArray(size: Int): Array<GalleryPicture?> {
            return arrayOfNulls(size)
        }
    }


}
