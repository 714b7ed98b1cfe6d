/*
 * Shows a screen that either adds a new photo to the active trip or resends a stored trip photo as
 * an emailed postcard, depending on the "source_type" extra. iniData reads the extras and starts
 * loading recipients, iniViews binds the widgets, and setUI loads the preview plus account and
 * feature info; setUI reads tripUpdate and uriString, so iniData must have set them first. The
 * Add/Send button runs checkInputs and then proceedAction, which in add mode builds and stores a
 * new TripUpdate on a background thread and in share mode edits the stored one. The recipient
 * picker and the cropper return through onActivityResult, with request codes 101 and 114.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BitmapUtils
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.helpers.ImageUtility
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.ExifData
import com.dalsarel.triptraka.models.ExifJsonData
import com.dalsarel.triptraka.models.FeaturesContent
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.widgets.CustomDialog
import com.dalsarel.triptraka.widgets.CustomNestedScrollView
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync

/**
 * Open, with prepapreUploadPhoto, uploadPhoto and editPhoto also open, so a subclass can replace
 * the add and share paths.
 */
open class AddPhotoPage : BrBaseActivity() {

    private lateinit var imgPhoto: ImageView
    lateinit var txtWordCount: TextView
    private lateinit var btnAddPhoto: Button
    private lateinit var btnCancel: Button
    lateinit var etCaption: EditText
    private lateinit var chkPostcard: CheckBox
    private lateinit var chkDisplayOnline: CheckBox
    private lateinit var btnSendAsEmail: ViewGroup
    private lateinit var btnDisplayOnline: ViewGroup
    private lateinit var vgSendAsEmail: ViewGroup
    lateinit var txtEmailRecipientsCount: TextView

    lateinit var uriString: String
    /**
     * Path of the latest cropped copy from request 114, or null before any crop; when set, it is
     * preferred over uriString for uploading and for cropping again.
     */
    var uriStringCropped: String? = null
    /**
     * Overwritten from the intent in iniData and compared against the AddPhotoMultiplePage
     * source-type constants.
     */
    var sourceType: Int = 1
    var tripId: String? = null
    /**
     * Comma-separated recipient ids handed to the recipient picker; in share mode it starts as the
     * stored photo's emails.
     */
    var emailIds = ""
    /**
     * Selected recipients; onActivityResult may replace the whole list object rather than only its
     * contents.
     */
    var emailRecipientArrayList = ArrayList<String>()
    /**
     * Every known recipient, used only as the denominator of the recipients counter.
     */
    val allEmailRecipientArrayList = ArrayList<String>()

    var isAllowCompanyMarketing: Boolean = false
    var isAllowGroupAlbum: Boolean = false
    private var isEmailPostcardExpanded = false
    var accountStatus: AccountStatus? = null
    var tripUpdate: TripUpdate? = null
    /**
     * Exif location of the image, or the device's last known location once getLatLng falls back to
     * it and caches it here.
     */
    private var imageLocation: LatLng? = null
    var featureContent: FeaturesContent? = null

    private var bt: ViewGroup? = null
    private var customDialog: CustomDialog? = null
    private var isUploading: Boolean = false
    /**
     * Generation counter for loadEmails: each call takes the next number, and a callback whose
     * number is no longer current drops its results, so only the newest fetch fills the lists.
     */
    private var emailLoadId = 0

    override fun contentLayoutResource(): Int {
        return R.layout.content_addphoto
    }

    override fun iniData() {
        super.iniData()
        setHasBack(true)
        // The launching intent must carry extras; the `!!` throws otherwise.
        sourceType = intent.extras!!.getInt("source_type")
        emailRecipientArrayList = ArrayList()
        // Can be null here; uploadPhoto later requires a non-null id.
        tripId = preferences.tripActiveId
        if (sourceType == AddPhotoMultiplePage.SOURCE_TYPE_ADD) {
            setAnalyticsScreenName("Add Photo")
            // Add mode requires an "image_uri" extra.
            uriString = intent.extras!!.getString("image_uri")!!
            //Exif Data Locations
            if (uriString.startsWith("content://")) {
                val uri = Uri.parse(uriString)
                val exifData = ImageUtility.getExifData(this, uri)
                imageLocation = exifData?.location
            }
            else{
                val uri = Uri.parse("file://$uriString")
                val exifData = ImageUtility.getExifData(this, uri)
                imageLocation = exifData?.location
            }
            Log.d(this, "ExifData", imageLocation.toString())
            pageTitle = getString(R.string.addphoto_title)
            loadEmails()
        } else {
            setAnalyticsScreenName("Share Photo")
            pageTitle = getString(R.string.addphoto_sendpostcard_title)
            val photoId = intent.extras!!.getInt("photo_id")
            // Share mode loads the stored photo by the "photo_id" extra, and every later use
            // expects this lookup to have found it.
            tripUpdate = BrTripRepository(this).findPhoto(photoId)
            emailIds = tripUpdate!!.emails
            // Uses the remote image address, falling back to the local copy when the remote one is
            // null or empty.
            uriString = if (tripUpdate!!.image.isNullOrEmpty()) tripUpdate!!.localImage!! else tripUpdate!!.image!!
            // Split is only used when the stored string is non-empty; for example "a,b" gives the
            // list [a, b].
            val emails = tripUpdate!!.emails.split(",")

            // No stored recipients means all known recipients get preselected; otherwise the
            // stored ones become the selection and loadEmails(false) only rebuilds the total for
            // the counter.
            if (tripUpdate!!.emails.isEmpty()) {
                loadEmails()
            } else {
                emailRecipientArrayList.addAll(emails)
                loadEmails(false)
            }
            // Warns that this postcard was already sent: the first listener only dismisses the
            // dialog, while the second also finishes the page.
            if (emailIds.isNotEmpty()) {
                val msg = getString(R.string.myphoto_dialog_alreadysentpostcard_message)
                val dialog = showAlertQuestion(" ", msg, "")
                dialog.setConfirmationText(getString(R.string.button_continue))
                dialog.setCancelText(getString(R.string.button_cancel))
                dialog.setOnClickListener(View.OnClickListener {
                    dialog.dismiss()
                }, View.OnClickListener {
                    finish()
                    dialog.dismiss()
                })
            }
        }
    }

    /**
     * With isAdd true, every known recipient is selected and appended to emailIds. With false,
     * only the total used by the counter is rebuilt. The recipients are fetched on a background
     * coroutine, and the lists and label are updated on the UI thread once they arrive.
     */
    private fun loadEmails(isAdd: Boolean = true) {
        // Cleared synchronously so the total is rebuilt from scratch even before the fetch
        // returns.
        allEmailRecipientArrayList.clear()
        val loadId = ++emailLoadId
        GlobalScope.launch {
            // Runs inside the GlobalScope coroutine, so off the UI thread; list and view updates
            // are posted back below.
            val recipients = BrDataManager().emailRecipients()
            runOnUiThread {
            if (loadId != emailLoadId) return@runOnUiThread
            for(recipient in recipients) {
                if(isAdd) {
                    // Every recipient is expected to carry a non-null id.
                    emailRecipientArrayList.add(recipient.id!!)
                }
                allEmailRecipientArrayList.add(recipient.id!!)
            }

            if(isAdd) {
                for(s in allEmailRecipientArrayList) {
                    emailIds+="${s},"
                }
                // Removes the trailing comma; for example ids a and b give "a,b," and then "a,b".
                emailIds = emailIds.dropLast(1)
            }
                updateUI()
            }
        }
    }

    override fun iniViews() {
        super.iniViews()
        imgPhoto = findViewById(R.id.img_photo)
        txtWordCount = findViewById(R.id.txt_wordcount)
        btnAddPhoto = findViewById(R.id.btn_add_photo)
        btnCancel = findViewById(R.id.btn_cancel_main)
        etCaption = findViewById(R.id.et_caption)
        chkPostcard = findViewById(R.id.chk_postcard)
        chkDisplayOnline = findViewById(R.id.chk_display)
        btnSendAsEmail = findViewById(R.id.btn_send_email) as ViewGroup
        btnDisplayOnline = findViewById(R.id.btn_display_online_album) as ViewGroup
        vgSendAsEmail = findViewById(R.id.layout_postcard_child) as ViewGroup
        txtEmailRecipientsCount = findViewById(R.id.txt_email_recipients)

        val btnPreviewPostcard = findViewById<ViewGroup>(R.id.btn_preview_postcard)
        val btnSelectEmail = findViewById<ViewGroup>(R.id.btn_select_email)
        val btnInfoDisplay = findViewById<ImageView>(R.id.btn_info_display)

        btnAddPhoto.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        chkPostcard.setOnClickListener(this)
        btnSendAsEmail.setOnClickListener(this)
        imgPhoto.setOnClickListener(this)
        btnPreviewPostcard.setOnClickListener(this)
        btnSelectEmail.setOnClickListener(this)
        btnInfoDisplay.setOnClickListener(this)

        // The hint depends on the mode; setUI sets the share-mode hint again.
        etCaption.setHint(if (sourceType == AddPhotoMultiplePage.SOURCE_TYPE_SHARE) R.string.addphoto_placeholder_postcardcaption else R.string.addphoto_placeholder_caption)
        etCaption.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
                // Shows the character count, not a word count; for example 12 characters display
                // "12/1000".
                txtWordCount.text = "${s.length}/1000"
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        })
    }

    override fun setUI() {
        super.setUI()
        updateUI()
        // The display-online option starts checked every time setUI runs.
        chkDisplayOnline.isChecked = true

        // Share mode hides the add-only options, labels the button Send, prefills the caption from
        // the stored photo and marks the postcard section as expanded.
        if (sourceType == AddPhotoMultiplePage.SOURCE_TYPE_SHARE) {
            btnSendAsEmail.visibility = View.GONE
            btnDisplayOnline.visibility = View.GONE
            btnAddPhoto.text = getString(R.string.button_send)
            etCaption.setText(tripUpdate!!.message)
            etCaption.setHint(getString(R.string.addphoto_placeholder_postcardcaption))
            isEmailPostcardExpanded = true
        }

        if (tripUpdate != null) {
            // With no local copy, the remote image is downloaded as a bitmap, shown, saved to a
            // file, and its path written back to the stored photo, so a later visit takes the
            // local-file branch.
            if (tripUpdate!!.localImage.isNullOrEmpty()) {
                val glideHelper = GlideHelper(this)
                val glideUrl = glideHelper.getGlideUrl(tripUpdate!!.image)
                GlideApp.with(this)
                        .asBitmap()
                        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .load(glideUrl)
                        .thumbnail(0.7f)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                val drawable = BitmapDrawable(resources, resource)
                                imgPhoto.setImageBitmap(resource)
                                val path = BitmapUtils.saveBitmap(this@AddPhotoPage, resource)
                                tripUpdate!!.localImage = path
                                val tr = TripRepository(this@AddPhotoPage)
                                tr.updatePhoto(tripUpdate!!)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
            } else {
                // A local copy is loaded straight into the view without resizeContainer.
                GlideApp.with(this).load(tripUpdate!!.localImage).into(imgPhoto)
            }
        } else {
            // Add mode shows the edit icon, since tapping the photo opens the cropper; the image
            // is loaded as a bitmap so resizeContainer can size the preview.
            findViewById<ImageView>(R.id.img_edit).visibility = View.VISIBLE
            if(uriString.startsWith("content://")) {
                Glide.with(this)
                        .asBitmap()
                        .load(Uri.parse(uriString))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                resizeContainer(resource)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {

                            }
                        })
            }
            else {
                // The memory cache is skipped as well, so Glide reads the file again instead of
                // serving an earlier decode of the same path.
                Glide.with(this)
                        .asBitmap()
                        .load("file://$uriString")
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                resizeContainer(resource)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {

                            }
                        })
            }
        }


        emailPostCardExpand(isEmailPostcardExpanded)

        // Fetched in the background; the postcard option is ticked automatically only for a
        // verified account, and featureContent stays null until this finishes, which makes
        // checkInputs demand a caption.
        GlobalScope.launch {
            val manager = BrDataManager()
            accountStatus = manager.accountStatus()
            accountStatus?.let {
                runOnUiThread {
                    if (accountStatus!!.isVerified)
                        chkPostcard.isChecked = true
                }
            }
            featureContent = BrDataManager().featureContent()
        }
    }

    fun updateUI(){
        // For example, 2 selected out of 5 known recipients shows the label followed by "(2/5)".
        txtEmailRecipientsCount.text = getString(R.string.addphoto_button_selectrecipients)
        txtEmailRecipientsCount.append("   (${emailRecipientArrayList.size}/${allEmailRecipientArrayList.size})")
    }


    @Suppress("DEPRECATION")
    open fun prepapreUploadPhoto() {
        //Filtering for Location
        val exifData: ExifData?
        if(uriString.startsWith("content://")){
            val uri = Uri.parse(uriString)
            exifData = ImageUtility.getExifData(this, uri)
            imageLocation = exifData?.location
        }
        else {
            val uri = Uri.parse("file://${uriString}")
            exifData = ImageUtility.getExifData(this, uri)
            imageLocation = exifData?.location
        }

        Log.d(this, "ExifData", imageLocation.toString())
        val metaDataTaken = exifData?.date
        // END OF FILTERING

        val caption = etCaption.text.toString()
        var emailsPost = ""
        // Recipients are sent only in share mode or when the postcard option is checked;
        // matches("") is true only for an empty string, so no separator comes before the first id,
        // and [a, b] becomes "a, b".
        if (sourceType == AddPhotoMultiplePage.SOURCE_TYPE_SHARE || chkPostcard.isChecked) {
            for (e in emailRecipientArrayList) {
                if (!emailsPost.matches("".toRegex())) emailsPost += ", "
                emailsPost += e
            }
            // Message the album page shows after returning.
            mainApplication.messageInAlbumPage = "Postcard successfully queued for sending"
        }

        // A cropped copy, when present, is what gets stored and uploaded.
        val uriStringLocal = uriStringCropped ?: uriString
        // Exif location, else the device's last known location, else (0.0, 0.0).
        val latLng = getLatLng()
        var exifJson = ""
        // Full Exif of the chosen file is turned into JSON; content URIs are read through a file
        // descriptor that use closes afterwards, and plain paths are read directly.
        if(uriStringLocal.startsWith("content://")){
            val parcelFileDescriptor = contentResolver.openFileDescriptor(Uri.parse(uriStringLocal), "r")
            parcelFileDescriptor?.use {
                val fileDescriptor = parcelFileDescriptor.fileDescriptor
                val exif = ExifInterface(fileDescriptor)
                exifJson = ExifJsonData.getJsonString(exif)
                Log.d(this, "ExifInterface", "Exif data using file descriptor. ${exif}")
            }
        } else {
            val exif = ExifInterface(uriStringLocal)
            exifJson = ExifJsonData.getJsonString(exif)
        }

        // A UUID with hyphens removed and upper-cased, giving 32 hex characters.
        val uuid = UUID.randomUUID().toString().replace("-", "").uppercase()

        // Arguments are positional, so their order must match the TripUpdate constructor exactly.
        val photoUpload = TripUpdate(
                null,
                tripId,
                null,
                caption,
                null,
                "",
                uriStringLocal,
                null,
                null,
                latLng.latitude,
                latLng.longitude,
                null,
                null,
                metaDataTaken,
                uuid,
                chkDisplayOnline.isChecked,
                false,
                0,
                0,
                emailsPost,
                chkPostcard.isChecked,
                null,
                null,
                0,
                0,
                null,
                0,
                exifJson
        )
        // Marks the new record as a pending upload.
        photoUpload.syncStatus = 1
        photoUpload.flag = TripUpdate.Flag.UPLOAD.ordinal

        // Runs on the doAsync thread started by proceedAction, so an exception thrown here reaches
        // that call's error handler.
        uploadPhoto(photoUpload)

        // Hides the spinner on success; on failure the handler in proceedAction hides it instead.
        runOnUiThread {
            showLoadingMain(false)
        }
    }

    /**
     * Stores the record under the active trip, returns RESULT_OK, bumps the upload count in the
     * rating preference, asks the album to reload and then leaves the page.
     */
    open fun uploadPhoto(photoUpload: TripUpdate) {
        val tripRepository = BrTripRepository(this)
        tripRepository.storePhoto(photoUpload, tripId!!)

        setResult(Activity.RESULT_OK, intent)

        // Read, increment and write back, so the rating preference must already exist.
        val rp = preferences.ratingPreference!!
        rp.photoUploadCount = rp.photoUploadCount + 1
        preferences.setRatingPreference(rp)
        MainApplication.getInstance()!!.albumNeedsReload = true

        runOnUiThread {
            // Created inside runOnUiThread, so the handler posts to the main thread; the page goes
            // back 100 ms later.
            Handler().postDelayed({ onBackPressed() }, 100)
        }
    }

    /**
     * Returns the Exif location when known; otherwise the last known device location, also cached
     * in imageLocation; otherwise (0.0, 0.0); for example no Exif and a device at 51.5, -0.1 gives
     * 51.5, -0.1.
     */
    fun getLatLng(): LatLng {
        var latitude = 0.0
        var longitude = 0.0

        if (imageLocation == null) {
            Log.i(this, LOG_TAG, "No Location Available")

            if (mainApplication.lastKnownLocation != null) {
                Log.i(this, LOG_TAG, "Getting Device Location")

                latitude = mainApplication.lastKnownLocation!!.latitude
                longitude = mainApplication.lastKnownLocation!!.longitude
                imageLocation = LatLng(latitude, longitude)
            }
            Log.i(this, LOG_TAG, "Latitude: $latitude \nLongitude: $longitude")
        } else {
            latitude = imageLocation!!.latitude
            longitude = imageLocation!!.longitude
        }

        return LatLng(latitude, longitude)
    }

    /**
     * Share-mode submit: requires at least one recipient, updates the stored photo rather than
     * creating one, then confirms with a dialog that goes back when dismissed.
     */
    open fun editPhoto() {
        // NO EMAILS FOUND
        if(emailRecipientArrayList.isEmpty()){
            showAlert("No emails found", "Please select email recipients")
            return
        }
        val caption = etCaption.text.toString()
        var emailsPost = ""
        // Joined with "," and no space, unlike the add path, so [a, b] becomes "a,b".
        for (e in emailRecipientArrayList) {
            if (!emailsPost.matches("".toRegex())) emailsPost += ","
            emailsPost += e
        }

        // tripUpdate was loaded in iniData for share mode, so it is non-null here.
        tripUpdate!!.message = caption
        tripUpdate!!.visible = chkDisplayOnline.isChecked
        tripUpdate!!.emails = emailsPost
        // Marked as an edit with sync not started; a record without an id is saved through
        // updatePhotoSync, any other through updatePhoto.
        tripUpdate!!.flag = TripUpdate.Flag.EDIT.ordinal

        tripUpdate?.let {
            it.syncStatus = TripUpdate.SyncStatus.NOT_STARTED.ordinal
            if (it.id == null) {
                val tr = TripRepository(this@AddPhotoPage)
                tr.updatePhotoSync(tripUpdate!!)
            } else {
                val tr = TripRepository(this@AddPhotoPage)
                tr.updatePhoto(tripUpdate!!)
            }
        }

        // Makes the album reload and the custom gallery close after this page.
        MainApplication.getInstance()!!.albumNeedsReload = true
        MainApplication.getInstance()!!.closeCustomGallery = true
        setResult(Activity.RESULT_OK, intent)

        val msg = getString(R.string.addphoto_dialog_epostcardsent_message)
        val dialog = showAlert(msg, "")
        dialog.setOnClickListener({
            dialog.dismiss()
            onBackPressed()
        }, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The picker's list replaces the selection, and the list stays empty if none came back;
        // the id string is stored, and in share mode saved to the photo at once, before the
        // counter is refreshed.
        if (requestCode == REQUEST_EMAIL_ACTION) {
            if (Activity.RESULT_OK == resultCode) {
                emailRecipientArrayList.clear()
                val emails: ArrayList<String>? = data!!.extras!!.getStringArrayList("emails")
                if (emails != null) {
                    emailRecipientArrayList = emails
                }
                emailIds = data.extras!!.getString("email_ids", "")
                if (sourceType == AddPhotoMultiplePage.SOURCE_TYPE_SHARE) {
                    tripUpdate!!.emails = emailIds
                    tripUpdate?.let {
                        if (it.id == null) {
                            val tr = TripRepository(this@AddPhotoPage)
                            tr.updatePhotoSync(tripUpdate!!)
                        } else {
                            val tr = TripRepository(this@AddPhotoPage)
                            tr.updatePhoto(tripUpdate!!)
                        }
                    }
                }
                loadEmails(false)
            }
        } else if (requestCode == 114) {
            if (Activity.RESULT_OK == resultCode) {
                imgPhoto.setImageURI(null)
                if(uriStringCropped != null) {
                    val toDelete = File(uriStringCropped!!)
                    if(toDelete.exists()) {
                        toDelete.delete()
                    }
                }
                uriStringCropped = data!!.getStringExtra("data_uri")
                ImageUtility.copyExif(uriString, uriStringCropped!!)
                Glide.with(this)
                        .asBitmap()
                        .load("file://$uriStringCropped")
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        resizeContainer(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
            }
        }
    }

    private fun emailPostCardExpand(isExpanded: Boolean) {
    }

    /**
     * Scales the bitmap to the view's width with the original aspect ratio, capping the height at
     * 75% of the scroll view's height; for example 2000x4000 into a 1080-wide view gives 2160,
     * which a 2000-high scroll view caps to 1500.
     */
    fun resizeContainer(bitmap: Bitmap) {
        // RESIZE IMAGE
        val width = bitmap.width
        val height = bitmap.height
        val bitmapWidth: Int = imgPhoto.width

        var newHeight = height * (bitmapWidth.toFloat() / width)
        val maxScreenHeight = findViewById<CustomNestedScrollView>(R.id.scrollview_parent).height * 0.75
        val imgSize = bitmap.byteCount

        Log.d(this, "NewHeight:", "$newHeight $maxScreenHeight $imgSize")
        if (newHeight > maxScreenHeight) newHeight = maxScreenHeight.toFloat()

        imgPhoto.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmapWidth, newHeight.toInt(), false))

        // Replaces the view's layout params with RelativeLayout params of full width and the
        // computed height.
        imgPhoto.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, newHeight.toInt())
    }

    /**
     * Runs when the postcard option is turned on; an unverified account unchecks it and shows the
     * not-verified prompt, while a null status leaves it checked.
     */
    fun checkAccountStatus() {
        showLoadingMain(true)
        GlobalScope.launch {
            val manager = BrDataManager()
            accountStatus = manager.accountStatus()
            runOnUiThread {
                showLoadingMain(false)
                accountStatus?.let {
                    if (!it.isVerified) {
                        chkPostcard.isChecked = false
                        showEmailNotVerified()
                    }
                }
            }
        }
    }

    /**
     * Checks only apply to a postcard or share. A caption is required when postcardCaption is true
     * or featureContent hasn't loaded, but not when postcardCaption is false or null. At least one
     * recipient is also required.
     */
    fun checkInputs() {
        val caption = etCaption.text.toString()
        if (chkPostcard.isChecked || sourceType == AddPhotoMultiplePage.SOURCE_TYPE_SHARE) {
            if (featureContent != null) {
                if (featureContent!!.postcardCaption != null) {
                    if (featureContent!!.postcardCaption!!) {
                        Log.i(this, "FEATURE", featureContent!!.postcardCaption.toString())
                        if (caption.isEmpty()) {
                            val title = getString(R.string.addphoto_dialog_emptycaption_title)
                            val msg = getString(R.string.addphoto_dialog_emptycaption_message)
                            showAlert(title, msg)
                            return
                        }
                    }
                }
            } else {
                if (caption.isEmpty()) {
                    val title = getString(R.string.addphoto_dialog_emptycaption_title)
                    val msg = getString(R.string.addphoto_dialog_emptycaption_message)
                    showAlert(title, msg)
                    return
                }
            }

            if(emailRecipientArrayList.isEmpty()){
                showAlert("No emails found", "Please select email recipients")
                return
            }
        }

        proceedAction()
    }

    fun proceedAction() {
        // This flag is reset only when the upload fails, so after a successful submit, later Add
        // taps are ignored for the life of the page.
        isUploading = true
        if (sourceType == AddPhotoMultiplePage.SOURCE_TYPE_ADD) {
            MainApplication.getInstance()!!.closeCustomGallery = true
            showLoadingMain(true)
            // The first doAsync argument handles any exception from the block: it logs it, hides
            // the spinner and allows another submit.
            doAsync({ e ->
                Log.i(this@AddPhotoPage, LOG_TAG, e.toString())
                runOnUiThread {
                    showLoadingMain(false)
                    isUploading = false
                }
            }) {
                prepapreUploadPhoto()
            }
        } else {
            // Share mode runs editPhoto directly on the UI thread.
            editPhoto()
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_cancel_main -> {
                getBrNavHelper().gotoMainPage()
            }
            R.id.btn_confirm -> {
                customDialog!!.dismiss()
            }
            R.id.btn_info_display -> {
                val title = getString(R.string.addphoto_checkbox_displayonlinealbum)
                val msg = getString(R.string.addphoto_dialog_displayalbum_message)
                showAlert(title, msg)
            }
            R.id.btn_add_photo -> {
                // Ignores taps while a submit is under way.
                if (!isUploading) checkInputs()
            }
            R.id.btn_cancel -> {
                resendEmailVerification()
            }
            R.id.btn_send_email -> {
                isEmailPostcardExpanded = !isEmailPostcardExpanded
                emailPostCardExpand(isEmailPostcardExpanded)
            }
            R.id.chk_postcard -> {
                // Checks the account only when the option is switched on, not off.
                if (chkPostcard.isChecked) checkAccountStatus()
            }
            R.id.btn_select_email -> {
                // Passes the current comma-separated ids; the selection comes back under request
                // 101.
                getBrNavHelper().gotoSelectRecipient(REQUEST_EMAIL_ACTION, emailIds)
            }
            R.id.img_photo -> {
                if (uriString != null) {
                    // Cropping is offered only in add mode and starts from the latest crop, so
                    // crops build on each other; the result comes back under request 114.
                    if(sourceType == AddPhotoMultiplePage.SOURCE_TYPE_ADD) {
                        val photo = uriStringCropped ?: uriString
                        getBrNavHelper().gotoCropPhoto(photo, 114)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Request code for the recipient picker; the cropper uses 114.
         */
        private const val REQUEST_EMAIL_ACTION = 101
    }
}
