/*
 * Shows the active trip's updates as a three-column picture grid, lets the user select up to five,
 * and sends the selection onward: several pictures go to collage creation, and exactly one goes to
 * the postcard flow after an account check. The adapter is built in iniData and must exist before
 * iniViews attaches it. Pictures load on a background coroutine and are appended to the shared
 * pictures list on the UI thread. Each selection change in the adapter calls back into updateUI,
 * which keeps the buttons and the counter in step.
 */
package com.dalsarel.triptraka.activities

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.adapters.GalleryPictureAdapter
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.GridSpaceItemDecoration
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.GalleryPicture
import com.dalsarel.triptraka.widgets.BrTextView
import com.dalsarel.triptraka.widgets.CustomButtonWithIcon
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TripUpdateGalleryPage : BrBaseActivity() {
    private lateinit var adapter: GalleryPictureAdapter
    /**
     * Backing list handed to the adapter by reference; it is only appended to on the UI thread,
     * followed by notifyDataSetChanged.
     */
    private val pictures = ArrayList<Any>()
    val selectionLimit = 5

    override fun iniData() {
        super.iniData()
        analyticsScreenName = "Send ePostcard"
        setHasToolbar(false)
        setHasNotification(false)

        adapter = GalleryPictureAdapter(pictures, selectionLimit)
        adapter.setOnClickListener { galleryPicture: GalleryPicture ->
            Log.i("Picture", galleryPicture.path)
        }
        adapter.setAfterSelectionListener {
            updateUI()
        }
    }

    override fun iniViews() {
        super.iniViews()

        setRecycler()

        findViewById<CustomButtonWithIcon>(R.id.btn_add_photo).visibility = View.GONE
        findViewById<CustomButtonWithIcon>(R.id.btn_next).visibility = View.VISIBLE
        // Copies the selection into a fresh list before navigating; this button is only enabled
        // when more than one picture is selected.
        findViewById<CustomButtonWithIcon>(R.id.btn_create_collage).setOnClickListener {
            val selectedPhotos = ArrayList<GalleryPicture>()
            selectedPhotos.addAll(adapter.selectedItems)
            brNavHelper.gotoCreateCollage(selectedPhotos, true)
        }

        findViewById<CustomButtonWithIcon>(R.id.btn_next).setOnClickListener { checkAccountStatus() }

        findViewById<BrTextView>(R.id.txt_cancel).setOnClickListener { onBackPressed() }

        // updateUI runs before any pictures load, so the screen starts with no selection: both
        // buttons disabled and the placeholder title shown.
        updateUI()
        loadData()

    }

    /**
     * Fetches the account status off the UI thread, then on the UI thread hides the loader and
     * continues to the postcard flow only for a verified account. An unverified account gets the
     * verification prompt, and a null status stops after hiding the loader.
     */
    fun checkAccountStatus() {
        showLoadingMain(true)
        GlobalScope.launch {
            val dataManager = BrDataManager()
            val accountStatus = dataManager.accountStatus()

            runOnUiThread {
                showLoadingMain(false)

                if (accountStatus != null) {
                    if (!accountStatus.isVerified) {
                        showEmailNotVerified()
                        return@runOnUiThread
                    }
                    runOnUiThread { gotoSendPostcard() }
                }
            }
        }
    }

    fun gotoSendPostcard() {
        val selectedPhotos = ArrayList<GalleryPicture>()
        selectedPhotos.addAll(adapter.selectedItems)
        // Taking the first element relies on exactly one picture being selected, which updateUI
        // enforces by enabling the next button only for a size of one.
        val tripUpdate = TripRepository(this).findPhoto(selectedPhotos[0].tripUpdateId)
        if (tripUpdate == null) {
            showAlert(getString(R.string.dialog_error_network_message), "")
            return
        }

        if (tripUpdate.id == null) {
            showAlert(getString(R.string.dialog_error_network_message), "")
            return
        }

        brNavHelper.gotoAddPhoto(tripUpdate, AddPhotoMultiplePage.SOURCE_TYPE_SHARE, 104)
    }

    private fun updateUI() {
        val selected = adapter.selectedItems
        // For example, with 3 selected the collage button is enabled, next is disabled and the
        // counter reads "3 / 5 Selected"; with 1 selected only next is enabled.
        findViewById<CustomButtonWithIcon>(R.id.btn_create_collage).setEnable(selected.size > 1)
        findViewById<CustomButtonWithIcon>(R.id.btn_next).setEnable(selected.size == 1)

        if (selected.isEmpty()) {
            findViewById<BrTextView>(R.id.txt_select_items).text =
                getString(R.string.cruisealbum_selectitem_title)
        } else {
            findViewById<BrTextView>(R.id.txt_select_items).text = "${selected.size.toString()} / ${selectionLimit} Selected"
        }
    }

    private fun loadData() {
        // Pictures are built off the main thread, then added on the main thread, and the adapter
        // is told only once, after the whole list is built.
        GlobalScope.launch {

            val dataManager = BrDataManager()

            val tripUpdates = dataManager.tripupdates(preferences.tripActiveId!!)
            val loaded = ArrayList<Any>()

            for (tripUpdate in tripUpdates) {
                val galleryPicture = GalleryPicture("", latitude = tripUpdate.latitude, longitude = tripUpdate.longitude)
                // A picture without a remote image uses the local image path, which must then be
                // non-null; a non-empty remote image wins and marks the picture remote.
                if (tripUpdate.image.isNullOrEmpty()) {
                    galleryPicture.path = tripUpdate.localImage!!
                } else {
                    galleryPicture.path = tripUpdate.image!!
                    galleryPicture.isRemote = true
                }

                // Kept so gotoSendPostcard can look the trip update back up from the selected
                // picture.
                galleryPicture.tripUpdateId = tripUpdate.autoId!!

                loaded.add(galleryPicture)
            }

            runOnUiThread {
                pictures.addAll(loaded)
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun setRecycler() {
        val layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(GridSpaceItemDecoration(3, 10, true))
    }

    override fun onResume() {
        super.onResume()

        Log.d("CUSTOM", MainApplication.instance!!.isCloseCustomGallery.toString())
        // The flag is cleared before finishing so it is used once and does not close the next
        // gallery opened.
        if (MainApplication.instance!!.isCloseCustomGallery) {
            MainApplication.instance!!.isCloseCustomGallery = false
            finish()
        }
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_custom_gallery_tripupdate
    }
}
