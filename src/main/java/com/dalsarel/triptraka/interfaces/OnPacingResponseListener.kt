/*
 * Single callback receiving the selected pacing as a plain string.
 */
package com.dalsarel.triptraka.interfaces

interface OnPacingResponseListener {
    fun actionSelected(pacing: String)
}
