/*
 * Single no-argument close callback, with no default body to fall back on.
 */
package com.dalsarel.triptraka.interfaces

interface OnCloseSheetListener {
    fun close()
}
