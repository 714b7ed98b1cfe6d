/*
 * Per-position progress, success and failure callbacks; empty default bodies make each override
 * optional.
 */
package com.dalsarel.triptraka.interfaces

interface FileResponseListener {
    fun onProgress(position: Int, progress: Long) {

    }

    fun onSuccess(position: Int) {

    }

    fun onFailed(position: Int) {

    }
}
