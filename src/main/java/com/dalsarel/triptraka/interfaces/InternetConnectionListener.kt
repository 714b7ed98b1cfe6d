/*
 * Single callback an implementer receives when internet access is reported unavailable.
 */
package com.dalsarel.triptraka.interfaces

interface InternetConnectionListener {
    fun onInternetUnavailable()
}
