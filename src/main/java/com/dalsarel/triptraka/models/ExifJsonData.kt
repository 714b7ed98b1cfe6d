/*
 * Turns a fixed list of EXIF tag names into a flat JSON object that maps each tag name to its
 * string value. One path reads the tags through Android's ExifInterface. The other reads the file
 * with the metadata-extractor library and can throw on unreadable input. Both paths share the tag
 * list and leave out any tag that has no value.
 */
package com.dalsarel.triptraka.models

import android.media.ExifInterface
import com.drew.imaging.ImageMetadataReader
import com.drew.imaging.ImageProcessingException
import com.drew.metadata.Metadata
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.HashMap

class ExifJsonData {

    companion object {
        /**
         * These names must match ExifInterface attribute names exactly, and must match
         * metadata-extractor tag names once spaces and slashes are removed.
         */
        val tagsToCheck = arrayOf(
            // GPS Metadata
            "GPSLatitudeRef", "GPSLatitude", "GPSLongitude", "GPSLongitudeRef",
            "GPSAltitude", "GPSDateStamp", "GPSMapDatum",

            // Camera Metadata
            "ExifVersion", "ExposureMode", "ApertureValue", "BrightnessValue",
            "CompressedBitsPerPixel", "Compression", "Contrast", "Copyright",
            "DateTimeOriginal", "DigitalZoomRatio", "ExposureTime", "Flash",
            "FNumber", "FocalLength", "ImageLength", "ISOSpeedRatings",
            "ImageWidth", "JPEGInterchangeFormat", "Make", "LightSource",
            "Orientation", "SpectralSensitivity", "PixelXDimension", "PixelYDimension",
            "ResolutionUnit", "Saturation", "Sharpness", "Software",
            "SubjectLocation", "WhiteBalance", "XResolution", "YResolution"
        )

        fun getJsonString(exif: ExifInterface): String {
            val tagMap = HashMap<String, String>()

            tagsToCheck.forEach { tag ->
                val value = exif.getAttribute(tag)
                // A null attribute is skipped, so a missing tag is absent from the output, and an
                // image with none of these tags yields {}.
                value?.let { tagMap[tag] = it }
            }
            val jsonString = Gson().toJson(tagMap)
            return jsonString.toString()
        }

        @Throws(ImageProcessingException::class, IOException::class)
        fun getJsonStringForLowerVersion(filePath: String): String {
            val metadata: Metadata = ImageMetadataReader.readMetadata(File(filePath))
            val tagMap = HashMap<String, String>()

            for (directory in metadata.directories) {
                for (tag in directory.tags) {
                    // For example, a tag named "Exposure Time" becomes "ExposureTime" and then
                    // matches the list.
                    val tagName: String = tag.tagName.replace(" ", "").replace("/", "")
                    if (tagsToCheck.contains(tagName)) {
                        // A tag with no description is skipped. If a later directory has a tag of
                        // the same name, its value overwrites the earlier one.
                        val tagValue: String = tag.description ?: continue
                        tagMap[tagName] = tagValue
                    }
                }
            }
            val jsonString = Gson().toJson(tagMap)
            return jsonString.toString()
        }
    }
}
