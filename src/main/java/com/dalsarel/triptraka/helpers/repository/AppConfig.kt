package com.dalsarel.triptraka.helpers.repository

/**
 * Upload limits used when picking photos that still need to be sent.
 */
object AppConfig {
    /**
     * Uploads of a photo are stopped after this many failed attempts.
     */
    const val MAX_PHOTO_UPLOAD_ATTEMPTS = 5

    /**
     * A chunked upload is stopped sooner, after this many failed attempts.
     */
    const val MAX_CHUNKED_PHOTO_UPLOAD_ATTEMPTS = 3
}
