/*
 * Single callback passing a row position, a guest id and the oldPace string.
 */
package com.dalsarel.triptraka.interfaces

interface OnChangePaceListener {
    fun actionChange(position: Int, guestId: String, oldPace: String)
}
