// Stand-in for the org.jetbrains.anko bundleOf helper, a library not served by Maven Central.
// Written from the app's call sites only.
package org.jetbrains.anko

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/** Builds a Bundle from key/value pairs, each put with the Bundle method of its type. */
fun bundleOf(vararg params: Pair<String, Any?>): Bundle {
    val bundle = Bundle()
    for ((key, value) in params) {
        when (value) {
            null -> bundle.putString(key, null)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is String -> bundle.putString(key, value)
            is ArrayList<*> ->
                if (value.all { it is Parcelable }) {
                    @Suppress("UNCHECKED_CAST")
                    bundle.putParcelableArrayList(key, value as ArrayList<Parcelable>)
                } else {
                    bundle.putSerializable(key, value)
                }
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException("bundleOf: unsupported type for key $key: ${value.javaClass.name}")
        }
    }
    return bundle
}
