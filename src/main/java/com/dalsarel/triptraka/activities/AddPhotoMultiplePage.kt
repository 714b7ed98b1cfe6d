/*
 * Lets the user add a caption and options to a set of gallery pictures or a collage, then stores
 * each one as a trip update for upload. The "source_type" extra picks one of three modes: add,
 * share or collage. iniData reads the intent extras, iniViews shows the controls for the mode, and
 * setUI fetches account status and feature content in the background. The confirm button runs
 * checkInputs and then proceedAction, which calls uploadPhoto once per picture or once for the
 * collage. uploadPhoto works off the UI thread: it resizes the image, reads EXIF data and
 * location, and stores a TripUpdate through BrTripRepository. In share mode, recipients load
 * asynchronously and are replaced by the result of the recipient-selection screen.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.content.Intent
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BaseActivity
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.adapters.GalleryPictureAdapter
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GridSpaceItemDecoration
import com.dalsarel.triptraka.helpers.ImageUtility
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.ExifData
import com.dalsarel.triptraka.models.ExifJsonData
import com.dalsarel.triptraka.models.FeaturesContent
import com.dalsarel.triptraka.models.GalleryPicture
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.widgets.BrCheckbox
import com.dalsarel.triptraka.widgets.CustomDialog
import com.dalsarel.triptraka.widgets.CustomDialogCollage
import com.google.android.gms.maps.model.LatLng

import java.util.UUID

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync

open class AddPhotoMultiplePage : BrBaseActivity(){

    /**
     * Set only by onBackPressed in share mode. While true, uploadPhoto skips joining recipients
     * and skips the queued-postcard message.
     */
    var isActionBack = false
    var accountStatus: AccountStatus? = null
    var featureContent: FeaturesContent? = null

    var tripId : String? = null

    private var imgArrow: ImageView? = null
    lateinit var btnDisplayOnline: ViewGroup
    lateinit var btnIndividual: ViewGroup
    lateinit var btnSendAsEmail: ViewGroup
    private lateinit var btnAddPhoto: Button
    private lateinit var btnCancel: Button

    lateinit var etCaption: EditText
    lateinit var txtWordCount: TextView
    lateinit var txtEmailRecipientsCount: TextView

    private lateinit var chkPostcard: CheckBox
    private lateinit var chkDisplayOnline: CheckBox

    private lateinit var vgSendAsEmail: ViewGroup

    private lateinit var customDialog: CustomDialog

    private val allEmailRecipientArrayList = ArrayList<String>()
    private var emailRecipientArrayList = ArrayList<String>()
    private var pictures: ArrayList<GalleryPicture> = ArrayList()
    private lateinit var adapter: GalleryPictureAdapter
    var isAllowCompanyMarketing : Boolean = false

    /**
     * Holds one of the SOURCE_TYPE_* constants from the intent. Almost every method branches on
     * it, and any other value sends proceedAction to editPhoto.
     */
    var sourceType = 1

    /**
     * Set only when the intent carries both a latitude and a longitude. getLatLng uses it for
     * collage uploads only.
     */
    private var collageLocation: LatLng? = null

    var collagePath  = ""

    private var caption = ""
    /**
     * onBackPressed reads this. When it is false in share mode, Back runs proceedAction instead of
     * closing the page.
     */
    var isNewCollage = true

    private var isEmailPostcardExpanded = false

    /**
     * Comma-joined recipient ids, passed to the recipient-selection screen and replaced by that
     * screen's result.
     */
    private var emailIds = ""
    /**
     * Counter that tags each loadEmails call, so a slower earlier fetch cannot overwrite a later
     * one.
     */
    private var emailLoadId = 0

    companion object {
        /**
         * Request code for the recipient-selection screen, matched again in onActivityResult.
         */
        private val REQUEST_EMAIL_ACTION = 101
        val SOURCE_TYPE_ADD = 1
        val SOURCE_TYPE_SHARE = 2
        val SOURCE_TYPE_COLLAGE = 3
    }
    
    /**
     * Reads the launch extras and fills the mode-specific state before iniViews runs. The adapter
     * is created only in add mode, and only add mode calls setRecycler, which uses it.
     */
    override fun iniData() {
        super.iniData()

        setHasBack(true)

        // The intent must carry an extras bundle, because the !! throws when it is missing.
        sourceType = intent.extras!!.getInt("source_type")
        isAllowCompanyMarketing = intent.extras!!.getBoolean("allowmarketing", false)

        emailRecipientArrayList = ArrayList()

        tripId = preferences.getTripActiveId()

        if(sourceType == SOURCE_TYPE_ADD){
            setPageTitle(getString(R.string.addphoto_title))
            // Add mode needs a non-null "pictures" list. The adapter gets a copy typed as Any with
            // interaction turned off.
            pictures = intent.getParcelableArrayListExtra("pictures")!!
            val galleryPictureList: ArrayList<Any> = ArrayList()
            galleryPictureList.addAll(pictures)
            adapter = GalleryPictureAdapter(galleryPictureList)
            adapter.isInteractionEnable = false
        }else if(sourceType == SOURCE_TYPE_SHARE){
            setPageTitle(getString(R.string.addphoto_sendpostcard_title))
            caption = intent.getStringExtra("caption")!!
            pictures = intent.getParcelableArrayListExtra("pictures")!!
            collagePath = intent.getStringExtra("collage")!!
            // Share mode starts loading recipients here with isAdd true, so every recipient is
            // selected at first.
            loadEmails()
        }else if(sourceType == SOURCE_TYPE_COLLAGE){
            setPageTitle(getString(R.string.addphoto_createcollage_title))
            pictures = intent.getParcelableArrayListExtra("pictures")!!
            collagePath = intent.getStringExtra("collage")!!
        }
        // -1.0 is the default for both coordinates. For example, latitude 12.5 with no longitude
        // extra leaves collageLocation null.
        val latitude = intent.getDoubleExtra("latitude", -1.0 )
        val longitude = intent.getDoubleExtra("longitude", -1.0 )
        isNewCollage = intent.getBooleanExtra("is_new_collage", true)

        if (latitude != -1.0 && longitude != -1.0){
            collageLocation = LatLng(latitude, longitude)

            Log.d(this, "CollageLocation", "Collage Location from the larger view ("+latitude + ", "+longitude+")")
        }
    }

    /**
     * Binds the views, routes their clicks to onClick, and shows or hides sections for the mode.
     * In share mode the caption field is prefilled from the intent.
     */
    override fun iniViews() {
        super.iniViews()

        imgArrow = findViewById(R.id.img_arrow)
        btnAddPhoto = findViewById<Button>(R.id.btn_add_photo)
        btnCancel = findViewById<Button>(R.id.btn_cancel_main)
        etCaption = findViewById(R.id.et_caption)
        chkPostcard = findViewById(R.id.chk_postcard)
        chkDisplayOnline = findViewById(R.id.chk_display)
        btnSendAsEmail = findViewById(R.id.btn_send_email)
        btnDisplayOnline = findViewById(R.id.btn_display_online_album)
        btnIndividual = findViewById(R.id.btn_individual)

        vgSendAsEmail = findViewById(R.id.layout_postcard_child)

        txtWordCount = findViewById(R.id.txt_wordcount)
        txtEmailRecipientsCount = findViewById(R.id.txt_email_recipients)
        val btnPreviewPostcard = findViewById<ViewGroup>(R.id.btn_preview_postcard)
        val btnSelectEmail = findViewById<ViewGroup>(R.id.btn_select_email)

        val btnInfoDisplay = findViewById<ImageView>(R.id.btn_info_display)

        btnAddPhoto.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        chkPostcard.setOnClickListener(this)
        btnSendAsEmail.setOnClickListener(this)
        btnPreviewPostcard.setOnClickListener(this)
        btnSelectEmail.setOnClickListener(this)
        btnInfoDisplay.setOnClickListener(this)

        if(sourceType == SOURCE_TYPE_ADD){
            setAnalyticsScreenName("Add Photo")
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            btnSendAsEmail.visibility = View.GONE
            vgSendAsEmail.visibility = View.GONE
            btnAddPhoto.text = getString(R.string.addphoto_button_next)
            etCaption.hint = getString(R.string.addphoto_placeholder_multiplephotos)

            setRecycler()
        }else if(sourceType == SOURCE_TYPE_SHARE){
            setAnalyticsScreenName("Share Photo")
            btnSendAsEmail.visibility = View.GONE
            btnDisplayOnline.visibility = View.GONE
            vgSendAsEmail.visibility = View.VISIBLE

            etCaption.hint = getString(R.string.addphoto_placeholder_postcardcaption)
            etCaption.setText(caption)
            btnAddPhoto.text = getString(R.string.button_send)

            setCollageImage()

        }else if(sourceType == SOURCE_TYPE_COLLAGE){
            setAnalyticsScreenName("Add Collage")
            btnIndividual.visibility = View.VISIBLE
            btnAddPhoto.text = getString(R.string.cruisealbum_button_addtoalbum)
            btnSendAsEmail.visibility = View.GONE
            vgSendAsEmail.visibility = View.GONE
            etCaption.hint = getString(R.string.addphoto_placeholder_multiplephotos)


            setCollageImage()
        }


        etCaption.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Shows the length in characters, not words. For example, "Hello" displays
                // "5/1000".
                txtWordCount.text = s.length.toString() + "" + "/1000"
            }
        })
    }

    /**
     * Lays the pictures out in a three-column grid, with GridSpaceItemDecoration applied to the
     * same three columns.
     */
    private fun setRecycler() {
        val gridLayoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(GridSpaceItemDecoration(3, 10, true))
    }

    /**
     * Shows the collage view and loads collagePath into it with Glide. Share and collage modes use
     * it.
     */
    private fun setCollageImage() {
        findViewById<ImageView>(R.id.img_collage).visibility = View.VISIBLE
        GlideApp.with(this)
            .load(collagePath)
            .into(findViewById<ImageView>(R.id.img_collage))
    }

    override fun setUI() {
        super.setUI()

        // Display-online starts checked, and its state is copied into every TripUpdate built by
        // uploadPhoto.
        chkDisplayOnline.isChecked = true

        if(sourceType == SOURCE_TYPE_SHARE || sourceType == SOURCE_TYPE_COLLAGE){
            isEmailPostcardExpanded = true
        }

        // The fetch runs on a background coroutine, so accountStatus and featureContent may still
        // be null when proceedAction or checkInputs read them.
        GlobalScope.launch {
            //Check Account Status
            accountStatus = BrDataManager().accountStatus()
            featureContent = BrDataManager().featureContent()
        }
    }

   /**
    * Runs on an Anko doAsync background thread and returns at once. Callers fire one call per
    * image without waiting, and each call stores its own record.
    */
   open fun uploadPhoto(filePath: String, message: String? = null, dateTime: String? = null, isCollage: Boolean = false) = doAsync{

       Log.d(this@AddPhotoMultiplePage, "TESTTTALLOW", isAllowCompanyMarketing.toString())


       val exifData: ExifData? =
           if(filePath.startsWith("content://")){
               val  uri = Uri.parse(filePath)
               ImageUtility.getExifData(this@AddPhotoMultiplePage, uri)
           }else{
               val  uri = Uri.parse("file://$filePath")
               ImageUtility.getExifData(this@AddPhotoMultiplePage, uri)
           }

           Log.d(this@AddPhotoMultiplePage, "ExifData", exifData?.location.toString())

        // An explicit message wins. The picture and collage uploads on this page pass none, so
        // they use the caption field's current text.
        val messageToSend = message?:etCaption.text.toString()
        // The EXIF date takes priority, and the dateTime argument is used only when the image has
        // none.
        val  dateToSend: String? = exifData?.date?:dateTime

        var sendPostCardTo = ""

       if (sourceType == SOURCE_TYPE_SHARE && !isActionBack) { //if not action back and source is share

           emailRecipientArrayList.forEach {
               // A separator is added only once the string is non-empty. Recipients ["a", "b"]
               // give "a, b".
               if (!sendPostCardTo.matches(("".toRegex()))) {
                   sendPostCardTo += ", "
               }
               sendPostCardTo += it
           }

           mainApplication.setMessageInAlbumPage("Postcard successfully queued for sending")
       }


        val trip = BrTripRepository(this@AddPhotoMultiplePage).find(tripId!!).get()
        // Falls back to 2480 when the trip, its GPS device or its lowResMaxPixels is null.
        val resolution = trip?.gpsDevice?.lowResMaxPixels?:2480

        // The EXIF location of this particular file is passed in, so each concurrent upload
        // resolves its own coordinates.
        val latlng = getLatLng(isCollage, exifData?.location)
        val resizeImage = ImageUtility.resizeImage(filePath, resolution).get()
        val resizedFilePath = ImageUtility.saveBitmapToFile(this@AddPhotoMultiplePage, resizeImage, false)

        // For content URIs, the EXIF tags are read through a read-only file descriptor that is
        // closed after reading, and an empty string is used when no descriptor opens. File paths
        // are read directly.
        val exifJsonData : String = if(filePath.startsWith("content://")){
            val fileDescriptor: ParcelFileDescriptor? = contentResolver.openFileDescriptor(Uri.parse(filePath), "r")
            if(fileDescriptor != null){
                val exifInterface = ExifInterface(fileDescriptor.fileDescriptor)
                val jsonString = ExifJsonData.getJsonString(exifInterface)
                fileDescriptor.close()
                Log.d(this@AddPhotoMultiplePage, "ExifInterface", "Exif data using file descriptor. $exifInterface" )

                jsonString
            }else{
                ""
            }
        }else {
            val exifInterface = ExifInterface(filePath)
            ExifJsonData.getJsonString(exifInterface)
        }

        // The record id is a random UUID with its dashes removed and uppercased, which gives 32
        // hex characters.
        val id = UUID.randomUUID()
        val tripUpdate =
                TripUpdate(
                    null,
                    tripId,
                    null,
                    messageToSend,
                    null,
                        "",
                    filePath,
                    resizedFilePath,
                    null,
                    latlng.latitude,latlng.longitude,
                    null,
                    null,
                    dateToSend,id.toString().replace("-","").uppercase(),
                    chkDisplayOnline.isChecked,
                    isCollage,
                    0,0,sendPostCardTo,chkPostcard.isChecked,
                    isAllowCompanyMarketing,null
                    ,0,0,null,0, exifJsonData
                )
        // Both markers are set before storePhoto, so the stored record carries them.
        tripUpdate.syncStatus = 1
    tripUpdate.flag = TripUpdate.Flag.UPLOAD.ordinal

       //Store to database
       BrTripRepository(this@AddPhotoMultiplePage).storePhoto(tripUpdate, tripId!!)

        // Reports success to the caller by passing back the same intent that started this page.
        val extras = intent
        setResult(Activity.RESULT_OK, extras)

    }

    /**
     * Priority order: the collage location (only when isCollage), then this photo's EXIF location
     * (photos are saved on threads of their own, so each passes its own), then the last known
     * device location, else (0.0, 0.0).
     */
    fun getLatLng(isCollage: Boolean = false, imageLocation: LatLng? = null): LatLng{
        if (collageLocation != null && isCollage){
            return collageLocation!!
        }else if (imageLocation == null){
            Log.i(this, BrBaseActivity.LOG_TAG, "No Location Available")
            var lat = 0.0
            var lng = 0.0
            if (mainApplication.lastKnownLocation != null){
                Log.i(this, BrBaseActivity.LOG_TAG, "Getting Device Location")
                lat = mainApplication.lastKnownLocation!!.latitude
                lng = mainApplication.lastKnownLocation!!.longitude
            }
            Log.i(this, BrBaseActivity.LOG_TAG, "Latitude: $lat" + " \nLongitude: $lng")
            return LatLng(lat, lng)
        }else{
            return LatLng(imageLocation.latitude, imageLocation.longitude)
        }
    }



    /**
     * Shows or hides the postcard section and turns the arrow to match: 90 degrees when open, 0
     * when closed.
     */
    private fun emailPostCardExpand(expand: Boolean){
        vgSendAsEmail.visibility = if(expand) View.VISIBLE else View.GONE
        imgArrow!!.rotation = if(expand) 90F else 0F
    }

    /**
     * A successful return from the recipient screen replaces the selection. If the "emails" list
     * is null, the selection stays empty. loadEmails(false) then refreshes the total without
     * changing the selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == REQUEST_EMAIL_ACTION && Activity.RESULT_OK == resultCode ){
            emailRecipientArrayList.clear()
            val emails = data!!.extras!!.getStringArrayList("emails")
            if (emails != null) {
                emailRecipientArrayList = emails
            }
            emailIds = data.extras!!.getString("email_ids","")
            loadEmails(false)
        }

    }


    /**
     * Called when the postcard box is ticked. It blocks the page with a loading indicator until
     * accountStatus is fetched again, and hides the indicator on the UI thread.
     */
    fun checkAccountStatus(){
        showLoadingMain(true)

        GlobalScope.launch{
            //Check Account Status
            val dataManager = BrDataManager()
            accountStatus = dataManager.accountStatus()
            runOnUiThread{
                showLoadingMain(false)
            }
        }

    }

    /**
     * Checks apply only in share mode, and each failure shows an alert and stops. If
     * featureContent is loaded, a caption is required only when postcardCaption is true. If it is
     * not loaded yet, a caption is always required. Recipients are checked only after the caption
     * passes.
     */
    fun checkInputs(){

        var isProceedAction = true
        val caption = etCaption.text.toString()

        if(sourceType == SOURCE_TYPE_SHARE){
            if(featureContent != null){
                if(featureContent!!.postcardCaption != null && featureContent!!.postcardCaption!! && caption.isEmpty()){
                    isProceedAction = false
                    showAlert(getString(R.string.addphoto_dialog_emptycaption_title), getString(R.string.addphoto_dialog_emptycaption_message))
                }
            }else{
                if(caption.isEmpty()){
                    isProceedAction = false
                    showAlert(getString(R.string.addphoto_dialog_emptycaption_title), getString(R.string.addphoto_dialog_emptycaption_message))
                }
            }

            if(isProceedAction && emailRecipientArrayList.isEmpty()){
                isProceedAction = false
                showAlert("No emails found", "Please select email recipients")
            }
        }

        if(isProceedAction){
            proceedAction()
        }

    }

    /**
     * Does the upload work for the mode, then leaves through a 100 ms delayed onBackPressed or
     * through the dialog's buttons.
     */
    fun proceedAction(){
        if(sourceType == SOURCE_TYPE_ADD){
            MainApplication.instance!!.setAlbumNeedsReload(true)
            // Uploads start before the dialog shows, so the pictures are stored whichever choice
            // the user makes.
            uploadAllPictures()
            //Show other option dialog
            if(accountStatus!= null && accountStatus!!.isVerified){
                val customDialogCollage = CustomDialogCollage(this)
                customDialogCollage.show()
                customDialogCollage.setOnClickListener({
                    customDialogCollage.dismiss()
                    brNavHelper.gotoCreateCollage(pictures, true)
                    onBackPressed()
                },{
                    MainApplication.instance!!.setCloseCustomGallery(true)
                    customDialogCollage.dismiss()
                    Handler().postDelayed({onBackPressed()}, 100)
                })
            }else{
                MainApplication.instance!!.setCloseCustomGallery(true)
                Handler().postDelayed({onBackPressed()}, 100)
            }

        }else if(sourceType == SOURCE_TYPE_SHARE){
            MainApplication.instance!!.setCloseCustomGallery( true)
            // Setting isNewCollage to true before the delayed onBackPressed matters. Without it,
            // onBackPressed would call proceedAction again instead of closing the page.
            uploadCollage()

            MainApplication.instance!!.setAlbumNeedsReload(true)

            Handler().postDelayed({
                isNewCollage = true
                onBackPressed()
            }, 100)


        }else if(sourceType == SOURCE_TYPE_COLLAGE){
            MainApplication.instance!!.setCloseCustomGallery( true)
            // The individual pictures are uploaded as well only when that box is checked. The
            // collage itself is uploaded later, in each branch below.
            if(findViewById<BrCheckbox>(R.id.chk_individual).isChecked){
                uploadAllPictures()
            }
            Log.i(this, BaseActivity.LOG_TAG,"Uploading collage $collagePath")
            MainApplication.instance!!.setAlbumNeedsReload(true)
            if(accountStatus!= null && accountStatus!!.isVerified){
                val customDialogCollage = CustomDialogCollage(this)
                customDialogCollage.show()
                // The first button opens this page again in share mode for the collage, so the
                // collage is not uploaded here. The second button uploads it directly.
                customDialogCollage.setOnClickListener({
                    customDialogCollage.dismiss()
                    brNavHelper.gotoAddPhotoV2(SOURCE_TYPE_SHARE, pictures, collagePath, etCaption.text.toString(), null, false, isAllowCompanyMarketing)
                    Handler().postDelayed({onBackPressed()}, 100)
                },{
                    uploadCollage()

                    customDialogCollage.dismiss()
                    Handler().postDelayed({onBackPressed()}, 100)
                })
            }else{
                uploadCollage()
                Handler().postDelayed({onBackPressed()}, 100)
            }
        }else{
            // Reached only for a sourceType other than the three constants.
            editPhoto()
        }



    }
    /**
     * Sets the result first, then starts one background uploadPhoto per picture using its path,
     * with no message or date.
     */
    private fun uploadAllPictures(){
        setResult(Activity.RESULT_OK, intent)
        pictures.forEach {galleryPicture ->

            Log.i(this, BaseActivity.LOG_TAG,"Uploading individual photo ${galleryPicture.path}")

            uploadPhoto(galleryPicture.path)
        }
    }

    /**
     * isAdd true (first load) selects every recipient and rebuilds emailIds. isAdd false only
     * refreshes the full list for the count and keeps the user's selection. The recipients are
     * fetched on a background coroutine, and the lists and label are updated on the UI thread afterwards.
     */
    private fun loadEmails(isAdd: Boolean = true){
        allEmailRecipientArrayList.clear()
        // The loadId captured here is compared on the UI thread, and results from any superseded
        // call are dropped.
        val loadId = ++emailLoadId

        GlobalScope.launch {
            //Load email recipient
            val dataManager = BrDataManager()
            val emailRecipients = dataManager.emailRecipients()
            runOnUiThread{
            if (loadId != emailLoadId) return@runOnUiThread
            emailRecipients.forEach {
                if(isAdd)
                    // With isAdd true, every fetched id is also selected, so the count starts at
                    // n/n.
                    emailRecipientArrayList.add(it.id!!)

                allEmailRecipientArrayList.add(it.id!!)

            }

            if (isAdd) {
                for (item in allEmailRecipientArrayList) {
                    // Appends to the current emailIds. For example, ids a and b starting from an
                    // empty string give "a,b," and then "a,b" after dropLast.
                    emailIds += "$item,"
                }
                emailIds = emailIds.dropLast(1)
            }

                updateUI()
            }
        }
    }

    /**
     * Appends the counts to the label. For example, 2 of 5 recipients selected shows "(2/5)" after
     * the label text.
     */
    fun updateUI(){
        txtEmailRecipientsCount.text = getString(R.string.addphoto_button_selectrecipients)
        txtEmailRecipientsCount.text = "${txtEmailRecipientsCount.text}   (${emailRecipientArrayList.size}/${allEmailRecipientArrayList.size})"

    }

    override fun onBackPressed() {
            // In share mode for a collage that is not new, Back confirms instead of closing.
            // isActionBack tells uploadPhoto not to send to recipients, and proceedAction's
            // delayed onBackPressed then closes the page.
            if(!isNewCollage && sourceType == SOURCE_TYPE_SHARE) {
                isActionBack = true
                proceedAction()
            }else super.onBackPressed()

    }



    /**
     * isCollage true makes getLatLng prefer collageLocation over the image's EXIF location.
     */
    private fun uploadCollage(){
        Log.i(this, BaseActivity.LOG_TAG,"Uploading collage $collagePath")

        setResult(Activity.RESULT_OK, intent)
        uploadPhoto(collagePath, isCollage = true)
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_addphotov2
    }

    override fun onClick(v: View) {

        super.onClick(v)

        when(v.id){
            // Cancel goes straight to the main page without uploading anything.
            R.id.btn_cancel_main -> brNavHelper.gotoMainPage()

            // Confirm runs validation, and validation alone decides whether proceedAction runs.
            R.id.btn_add_photo -> checkInputs()

            R.id.btn_send_email -> {

                isEmailPostcardExpanded = !isEmailPostcardExpanded
                emailPostCardExpand(isEmailPostcardExpanded)

            }

            // Only ticking the box refreshes the account status. Unticking does nothing here.
            R.id.chk_postcard -> {
                if (chkPostcard.isChecked) {
                    checkAccountStatus()
                }
            }

            R.id.btn_select_email -> {
                // Passes the current emailIds so the selection screen can show the existing
                // choice. The result returns through onActivityResult.
                brNavHelper.gotoSelectRecipient(REQUEST_EMAIL_ACTION, emailIds)
            }

            R.id.btn_info_display -> {
                showAlert(getString(R.string.addphoto_checkbox_displayonlinealbum), getString(R.string.addphoto_dialog_displayalbum_message))
            }
        }
    }

    /**
     * Empty overridable hook. proceedAction calls it only for an unrecognized sourceType.
     */
    open fun editPhoto(){

    }
}
