package com.dalsarel.triptraka.models

import android.net.Uri

/**
 * imageCount is declared in the body, so equals and copy ignore it.
 */
data class PhotoAlbum(
    /**
     * Id of the Album.
     */
    var bucketId: String,

    /**
     * Name of the album.
     */
    var bucketName: String,

    /**
     * The contentUri of the album.
     */
    var contentUri: Uri?
) {
    /**
     * Image count on this album.
     */
    var imageCount = 0
}
