package com.dalsarel.triptraka.activities

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.adapters.GalleryPictureAdapter
import com.dalsarel.triptraka.helpers.GridSpaceItemDecoration
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.GalleryPicture
import com.dalsarel.triptraka.models.GalleryViewModel
import com.dalsarel.triptraka.models.PhotoAlbum
import com.dalsarel.triptraka.widgets.BrTextView
import com.dalsarel.triptraka.widgets.CustomButtonWithIcon
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Picks photos from the device gallery: first the albums, then the pictures of the chosen album,
 * a page at a time. The selection goes to the add-photo pages, which set closeCustomGallery when
 * they are done so this page closes on return.
 */
class CustomGalleryPage : BrBaseActivity(), RecyclerItemClickListener {
    private lateinit var adapter: GalleryPictureAdapter
    private lateinit var viewModel: GalleryViewModel
    private lateinit var recyclerView: RecyclerView
    private val items = ArrayList<Any>()
    private var album: PhotoAlbum? = null
    private var isLoading = false
    private var isLastPage = false
    // The photos added together can be offered as a collage, whose templates take at most five.
    val selectionLimit = 5

    companion object {
        private const val PAGE_SIZE = 30
        private const val REQUEST_ADD_PHOTO = 104
        private const val REQUEST_READ_IMAGES = 108
    }

    override fun iniData() {
        super.iniData()
        analyticsScreenName = "Gallery"
        setHasToolbar(false)
        setHasNotification(false)
        // A flag left over from a page closed earlier would otherwise close this one on its first
        // resume.
        MainApplication.instance!!.isCloseCustomGallery = false

        viewModel = ViewModelProvider(this)[GalleryViewModel::class.java]
        adapter = GalleryPictureAdapter(items, selectionLimit)
        adapter.itemClickListener = this
        adapter.setAfterSelectionListener {
            updateUI()
        }
    }

    override fun iniViews() {
        super.iniViews()

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(GridSpaceItemDecoration(3, 10, true))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page of the open album loads once the grid reaches its end.
                if (album != null && !recyclerView.canScrollVertically(1)) loadPictures()
            }
        })

        findViewById<CustomButtonWithIcon>(R.id.btn_add_photo).setOnClickListener { addPhotos() }
        findViewById<BrTextView>(R.id.txt_cancel).setOnClickListener { onBackPressed() }

        updateUI()
        if (ContextCompat.checkSelfPermission(this, readPermission()) == PackageManager.PERMISSION_GRANTED) {
            loadAlbums()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(readPermission()), REQUEST_READ_IMAGES)
        }
    }

    private fun readPermission(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_READ_IMAGES) return
        // Without read access there is nothing to pick from, so the page closes.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) loadAlbums() else finish()
    }

    private fun loadAlbums() {
        album = null
        GlobalScope.launch {
            val albums = viewModel.fetchAlbums(this@CustomGalleryPage)
            runOnUiThread {
                // The selection holds positions in the list, so it is dropped before the list
                // changes.
                adapter.removedSelection()
                items.clear()
                items.addAll(albums)
                adapter.notifyDataSetChanged()
                updateUI()
            }
        }
    }

    private fun loadPictures() {
        if (isLoading || isLastPage) return
        isLoading = true
        val bucketId = album!!.bucketId
        viewModel.getImagesFromGallery(this, PAGE_SIZE, bucketId) { pictures ->
            // A page that arrives after the user left its album is dropped.
            if (album?.bucketId != bucketId) return@getImagesFromGallery
            isLoading = false
            isLastPage = pictures.isEmpty()
            if (pictures.isNotEmpty()) {
                items.addAll(pictures)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onItemClickListener(v: View?, position: Int) {
        val item = items[position]
        if (item is PhotoAlbum) {
            album = item
            items.clear()
            adapter.notifyDataSetChanged()
            // The view model keeps its paging position, so it starts over for each album.
            viewModel.reset()
            isLastPage = false
            isLoading = false
            loadPictures()
        }
    }

    /**
     * One photo opens the single add-photo page, several open the multiple one.
     */
    private fun addPhotos() {
        val selectedPhotos = ArrayList<GalleryPicture>()
        selectedPhotos.addAll(adapter.getSelectedItems())
        if (selectedPhotos.isEmpty()) return
        if (selectedPhotos.size == 1) {
            brNavHelper.gotoAddPhoto(selectedPhotos[0].path, AddPhotoMultiplePage.SOURCE_TYPE_ADD, REQUEST_ADD_PHOTO)
        } else {
            brNavHelper.gotoAddPhotoV2(AddPhotoMultiplePage.SOURCE_TYPE_ADD, selectedPhotos)
        }
    }

    private fun updateUI() {
        val selected = adapter.getSelectedItems()
        findViewById<CustomButtonWithIcon>(R.id.btn_add_photo).setEnable(selected.isNotEmpty())
        if (selected.isEmpty()) {
            findViewById<BrTextView>(R.id.txt_select_items).text =
                getString(R.string.cruisealbum_selectitem_title)
        } else {
            findViewById<BrTextView>(R.id.txt_select_items).text = "${selected.size} / ${selectionLimit} Selected"
        }
    }

    override fun onBackPressed() {
        // From the pictures of an album, Back returns to the album list.
        if (album != null) {
            loadAlbums()
            return
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        if (MainApplication.instance!!.isCloseCustomGallery) {
            // The flag is cleared before finishing so it closes this page only once.
            MainApplication.instance!!.isCloseCustomGallery = false
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_custom_gallery
    }
}
