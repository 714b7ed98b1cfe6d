/*
 * Queries the external MediaStore images, newest first, either grouped into albums or as paged
 * lists of GalleryPicture. Paging state lives in startingRow, rowsToLoad and allLoaded. Each
 * fetchImages call reads and advances these, so successive calls return the next page until
 * everything is read, and then return empty lists. getImagesFromGallery runs fetchImages on the io
 * scheduler and delivers the page on the main thread. The counters are not tied to a bucketId, so
 * call reset before reloading from the start or switching album.
 */
package com.dalsarel.triptraka.models

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import androidx.lifecycle.ViewModel

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.LinkedList

class GalleryViewModel : ViewModel() {
    private var startingRow: Int = 0
    private var rowsToLoad: Int = 0
    private var allLoaded: Boolean =  false
    private val compositeDisposable = CompositeDisposable()

    /**
     * Errors are only printed and the callback is not called. A result still pending when the
     * ViewModel is cleared is dropped, because onCleared disposes the subscription.
     */
    fun getImagesFromGallery(context: Context, pageSize: Int,
                             bucketId: String? = null,
                             list: (List<GalleryPicture>) -> Unit) {

        compositeDisposable.add(Single.fromCallable { fetchImages(context, pageSize, bucketId) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    list(it)
                }, {
                    it.printStackTrace()
                }))
    }


    /**
     * Walks every image once and groups the images by BUCKET_ID, in first-seen order. Because rows
     * come newest first, each album is built with the Uri of its most recent image. Each later
     * image of the same bucket only increments imageCount. Images with a null bucket id share one
     * entry under the null key.
     */
    fun fetchAlbums(context: Context): ArrayList<PhotoAlbum> {
        val photoAlbums = arrayListOf<PhotoAlbum>()
        val albumsSupport = mutableMapOf<String?, PhotoAlbum>()

        val uriExternal: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID)
        val cursorExternal = context.contentResolver.query(uriExternal, projection, null, null, "datetaken" + " DESC");
        if (cursorExternal!=null) {
            val totalCount: Int = cursorExternal.getCount()
            val columnIndex = cursorExternal.getColumnIndex(MediaStore.MediaColumns._ID)
            for (i in 0 until totalCount) {
                cursorExternal.moveToPosition(i)
                val uri: Uri = Uri.withAppendedPath(uriExternal, "" + cursorExternal.getString(columnIndex))
                val albumNameIndex: Int = cursorExternal.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
                val albumIdIndex: Int = cursorExternal.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)
                val album = cursorExternal.getString(albumNameIndex)
                val albumId = cursorExternal.getString(albumIdIndex)

                try {
                    if (!albumsSupport.containsKey(albumId)) {
                        val photoAlbum = PhotoAlbum(albumId, album, uri)
                        photoAlbum.imageCount = photoAlbum.imageCount + 1
                        albumsSupport[albumId] = photoAlbum
                        photoAlbums.add(photoAlbum)
                    } else {
                        val photoAlbum: PhotoAlbum = albumsSupport[albumId]!!
                        photoAlbum.imageCount = photoAlbum.imageCount + 1
                    }
                } catch (e: Throwable) {
                    Log.e("Album", "Error fetching the album ${e.localizedMessage}")
                }
            }
            cursorExternal.close()
        }

        return photoAlbums
    }

    fun fetchImages(context: Context, rowsPerLoad: Int, bucketId: String? = null): List<GalleryPicture> {
        val galleryList = LinkedList<GalleryPicture>()

        val uriExternal: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID)

        val selection = if (bucketId==null) null else "bucket_id=?"
        val selectionArgs = if (bucketId==null) null else arrayOf(bucketId)
        val cursorExternal = context.contentResolver.query(uriExternal, projection, selection, selectionArgs, "datetaken" + " DESC");
        // Once allLoaded is set, the query still runs, but the cursor is closed at once and an
        // empty list is returned.
        if (cursorExternal!=null && !allLoaded) {
            val totalCount: Int = cursorExternal.getCount()
            // This is checked before the page is read, so the call that reads the last rows still
            // returns them. For example, with pageSize 20 and 45 images, calls read rows 0–19,
            // 20–39 and 40–44. The third call sets allLoaded, and the fourth returns empty.
            allLoaded = rowsToLoad == totalCount
            // On the first call after reset, rowsToLoad is 0, so the first page is rowsPerLoad
            // rows.
            if (rowsToLoad < rowsPerLoad)
                rowsToLoad = rowsPerLoad
            val columnIndex = cursorExternal.getColumnIndex(MediaStore.MediaColumns._ID)
            for (i in startingRow until rowsToLoad) {
                if (i < totalCount) {
                    cursorExternal.moveToPosition(i)
                    val uri: Uri = Uri.withAppendedPath(uriExternal, "" + cursorExternal.getString(columnIndex))
                    galleryList.add(GalleryPicture(uri.toString(), contentUri = uri))
                } else {
                    break
                }
            }
            startingRow = rowsToLoad
            Log.d("startingRow", "$startingRow")
            Log.d("rowsToLoad", "$rowsToLoad")

            // Sets the end of the next page to one more rowsPerLoad. It uses totalCount instead
            // when fewer rows than that remain or the end already reached it; for example, an end
            // of 20 with 45 rows gives 40, then 45.
            if (rowsPerLoad <= totalCount) {
                if (rowsToLoad < totalCount) {
                    val remainingRows = totalCount - rowsToLoad
                    if (remainingRows <= rowsPerLoad) {
                        rowsToLoad = totalCount
                    } else {
                        rowsToLoad += rowsPerLoad
                    }
                } else {
                    rowsToLoad = totalCount
                }
            } else {
                rowsToLoad = totalCount
            }
            cursorExternal.close()
        } else {
            cursorExternal?.close()
        }

        return galleryList
    }

    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }

    fun reset() {
        startingRow = 0
        rowsToLoad = 0
        allLoaded = false
    }
}
