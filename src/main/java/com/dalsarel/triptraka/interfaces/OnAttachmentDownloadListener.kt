/*
 * Callbacks for an attachment download's success, error, finish and integer percent progress.
 */
package com.dalsarel.triptraka.interfaces

interface OnAttachmentDownloadListener {

    fun onAttachmentDownloadedSuccess()

    fun onAttachmentDownloadedError()

    fun onAttachmentDownloadedFinished()

    fun onAttachmentDownloadUpdate(percent: Int)
}
