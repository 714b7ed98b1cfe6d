/*
 * Builds explicit intents for the app's screens from one wrapped Activity and starts them, passing
 * each screen's arguments as extras under fixed string keys. Launches made through
 * context.startActivity expect no reply. Launches made through activity.startActivityForResult
 * send their result back to the wrapped activity under a request code: most take the code from the
 * caller, while gotoAddPhotoV2 always uses 104 and gotoCreateCollage always uses 113. Many
 * launches then call overridePendingTransition, which only takes effect when it follows the start
 * call directly.
 */
package com.dalsarel.triptraka.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.Settings
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.activities.AddEmailRecipientPage
import com.dalsarel.triptraka.activities.AppSupportPage
import com.dalsarel.triptraka.activities.BrAccountCreatedPage
import com.dalsarel.triptraka.activities.BrAddPhotoMultiplePage
import com.dalsarel.triptraka.activities.BrAddPhotoPage
import com.dalsarel.triptraka.activities.BrCruiseAlbumMainPage
import com.dalsarel.triptraka.activities.BrCruiseMapPage
import com.dalsarel.triptraka.activities.BrLoginPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.activities.BrMyPhotoPage
import com.dalsarel.triptraka.activities.BrSelectShipPage
import com.dalsarel.triptraka.activities.CreateAccountPage
import com.dalsarel.triptraka.activities.CropImagePage
import com.dalsarel.triptraka.activities.CustomGalleryPage
import com.dalsarel.triptraka.activities.ImportContactPage
import com.dalsarel.triptraka.activities.MultiplePhotoPage
import com.dalsarel.triptraka.activities.PhotoMapPage
import com.dalsarel.triptraka.activities.PostcardPage
import com.dalsarel.triptraka.activities.PostcardPageV2
import com.dalsarel.triptraka.activities.SelectDeparturePage
import com.dalsarel.triptraka.activities.SelectRecipientPage
import com.dalsarel.triptraka.activities.TermsConditionPage
import com.dalsarel.triptraka.activities.TripUpdateGalleryPage
import com.dalsarel.triptraka.activities.ViewImagePage
import com.dalsarel.triptraka.collage.CreateCollagePage
import com.dalsarel.triptraka.models.CruiseShip
import com.dalsarel.triptraka.models.GalleryPicture
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.services.BrLoginService
import com.google.android.gms.maps.model.LatLng
import java.io.Serializable

/**
 * Keeps the Activity privately because startActivityForResult, overridePendingTransition and
 * finish need an Activity, not just a Context.
 */
open class NavHelper(private val activity: Activity) {

    /**
     * Starts as the wrapped activity. It is a public var, so reassigning it changes the Context
     * used to build intents and for the plain startActivity launches. Result launches and
     * transitions still go through activity.
     */
    var context: Context = activity

    /**
     * Starts any screen class with no extras and the default transition.
     */
    fun gotoActivity(className: Class<*>) {
        val intent = Intent(context, className)
        context.startActivity(intent)

    }

    fun gotoMultiplePhotoPage(arrayList: ArrayList<TripUpdate>) {
        val intent = Intent(context, MultiplePhotoPage::class.java)
        // The cast selects the Serializable overload of putExtra, so the whole list is sent as a
        // single extra.
        intent.putExtra("tripupdates", arrayList as Serializable)
        context.startActivity(intent)
        // Must follow the start call directly so this slide-in/zoom-out pair replaces the default
        // animation for this transition.
        activity.overridePendingTransition(R.anim.slide_in,R.anim.zoom_out)
    }


    /**
     * The image path is sent under "image_uri", the same key used by gotoAddPhoto and
     * gotoCropPhoto.
     */
    fun gotoPostcard(
        path: String,
        caption: String
    ) {
        val intent = Intent(context, PostcardPage::class.java)
        intent.putExtra("image_uri", path)
        intent.putExtra("caption", caption)
        context.startActivity(intent)
        activity.overridePendingTransition(R.anim.slide_up,R.anim.zoom_out)
    }

    fun gotoTermsPage() {
        val intent = Intent(context, TermsConditionPage::class.java)
        context.startActivity(intent)
        activity.overridePendingTransition(R.anim.slide_up,R.anim.zoom_out)
    }

    /**
     * The picked result returns to the wrapped activity's onActivityResult under requestCode. The
     * current recipients are passed as one string, not as a list.
     */
    fun gotoSelectRecipient(
        requestCode: Int,
        emailIds: String

    ) {
        val intent = Intent(context, SelectRecipientPage::class.java)
        intent.putExtra("email_ids", emailIds)
        activity.startActivityForResult(intent, requestCode)
        activity.overridePendingTransition(R.anim.slide_up,R.anim.zoom_out)
    }

    fun gotoAddEmailRecipient(
        requestCode: Int,

        ) {
        val intent = Intent(context, AddEmailRecipientPage::class.java)

        activity.startActivityForResult(intent, requestCode)

        activity.overridePendingTransition(R.anim.slide_up,R.anim.zoom_out)
    }

    fun gotoImportContact(
        requestCode: Int,
        emailRecipients: ArrayList<String>

    ) {
        val intent = Intent(context, ImportContactPage::class.java)
        // Cast for the same reason as in gotoMultiplePhotoPage: the recipient list is sent as one
        // Serializable extra.
        intent.putExtra("emails", emailRecipients as Serializable)
        activity.startActivityForResult(intent, requestCode)
        activity.overridePendingTransition(R.anim.slide_up,R.anim.zoom_out)
    }

    /**
     * Callers that pass nothing get "is_active" set to true.
     */
    fun gotoMap(isActive : Boolean = true) {
        val intent = Intent(context, BrCruiseMapPage::class.java)
        intent.putExtra("is_active",isActive)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.slide_up,R.anim.zoom_out)
    }

    fun gotoPhotoMap(tripUpdate: TripUpdate) {
        val intent = Intent(context, PhotoMapPage::class.java)
        intent.putExtra("tripupdate",tripUpdate)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.slide_up,R.anim.zoom_out)
    }

    fun gotoCustomGallery(requestCode: Int) {
        val intent = Intent(context, CustomGalleryPage::class.java)
        activity.startActivityForResult(intent, requestCode)
        activity.overridePendingTransition(R.anim.slide_up,R.anim.zoom_out)
    }

    fun gotoTripUpdatesGallery() {
        val intent = Intent(context, TripUpdateGalleryPage::class.java)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.slide_up,R.anim.zoom_out)
    }

    /**
     * Starts the screen with no custom animation, as do gotoCruisAlbumPage and gotoSelectDate
     * below.
     */
    fun gotoSelectShip(cruiseLine: String) {
        val intent = Intent(context, BrSelectShipPage::class.java)
        intent.putExtra("extra_cruise",cruiseLine)
        context.startActivity(intent)
    }

    fun gotoCruisAlbumPage(tripId: String) {
        val intent = Intent(context, BrCruiseAlbumMainPage::class.java)
        intent.putExtra("trip_id",tripId)
        context.startActivity(intent)
    }

    fun gotoSelectDate(cruiseShip: CruiseShip) {
        val intent = Intent(context, SelectDeparturePage::class.java)
        // The cast selects the Parcelable overload, so the ship is written as a parcel rather than
        // serialized.
        intent.putExtra("extra_ship", cruiseShip as Parcelable)
        context.startActivity(intent)
    }

    fun gotoMainPage(cruiseAdded : Boolean = false) {
        val intent = Intent(context,BrMainPage::class.java)
        // CLEAR_TOP finishes every activity above an existing BrMainPage in the task, so returning
        // here does not stack a second main page.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("cruise_added",cruiseAdded)
        context.startActivity(intent)
    }

    fun gotoAccountCreated(isNew : Boolean? = false) {
        val intent = Intent(context,BrAccountCreatedPage::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("is_new",isNew)
        context.startActivity(intent)
    }

    /**
     * The result comes back under the caller's request code. No transition is overridden, so the
     * default animation plays.
     */
    fun gotoMyPhoto(tripUpdate : TripUpdate, request : Int) {
        val intent = Intent(context,BrMyPhotoPage::class.java)
        intent.putExtra("tripupdate",tripUpdate)
        activity.startActivityForResult(intent,request)

    }

    /**
     * This overload sends an image URI. The TripUpdate overload below sends the photo's id under
     * "photo_id" instead.
     */
    fun gotoAddPhoto(uriString :String,sourceType : Int,request : Int) {
        val intent = Intent(context,BrAddPhotoPage::class.java)
        intent.putExtra("image_uri",uriString)
        intent.putExtra("source_type",sourceType)
        activity.startActivityForResult(intent,request)

    }

    fun gotoCropPhoto(uriString :String,request : Int) {
        val intent = Intent(context,CropImagePage::class.java)
        intent.putExtra("image_uri",uriString)
        activity.startActivityForResult(intent,request)

    }

    /**
     * The result always arrives under request code 104, whatever the caller is doing. The latitude
     * and longitude extras are only added when collageLocation is non-null, so the receiver finds
     * them missing otherwise. Defaults describe a new collage with an empty path and caption and
     * marketing turned off.
     */
    fun gotoAddPhotoV2(sourceType :Int,galleryPictures: ArrayList<GalleryPicture>, collagePath : String = "",caption : String = "",collageLocation: LatLng? = null, isNewCollage : Boolean = true,
                       allowMarketing : Boolean = false) {
        val intent = Intent(context, BrAddPhotoMultiplePage::class.java)
        intent.putExtra("pictures", galleryPictures as Serializable)
        intent.putExtra("source_type", sourceType)
        intent.putExtra("collage",collagePath)
        intent.putExtra("caption",caption)
        intent.putExtra("is_new_collage",isNewCollage)
        intent.putExtra("allowmarketing",allowMarketing)

        if (collageLocation != null) {
            intent.putExtra("latitude",collageLocation.latitude)
            intent.putExtra("longitude",collageLocation.longitude)

        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivityForResult(intent, 104)

    }

    fun gotoCreateCollage(galleryPictures: ArrayList<GalleryPicture>,isAddPhoto : Boolean) {
        val intent = Intent(context, CreateCollagePage::class.java)
        intent.putExtra("pictures", galleryPictures as Serializable)
        intent.putExtra("is_add_photo",isAddPhoto)
        // The result always arrives under the fixed request code 113.
        activity.startActivityForResult(intent, 113)

    }

    fun gotoAddPhoto(tripUpdate : TripUpdate, sourceType : Int, request : Int) {
        val intent = Intent(context,BrAddPhotoPage::class.java)
        // The !! throws NullPointerException if the trip update has no autoId, before any launch
        // happens.
        intent.putExtra("photo_id",tripUpdate.autoId!!.toInt())
        intent.putExtra("source_type",sourceType)
        activity.startActivityForResult(intent,request)
    }

    fun gotoLandingPage(isLoginSynchronized : Boolean = false) {
        val intent = Intent(context, BrLoginPage::class.java)
        // The flag is stored under "is_synchronized". logout passes isRetainToken here.
        intent.putExtra("is_synchronized",isLoginSynchronized)
        context.startActivity(intent)
    }

    fun gotoCreateAccount(request : Int) {
        val intent = Intent(context,CreateAccountPage::class.java)
        activity.startActivityForResult(intent,request)
        activity.overridePendingTransition(R.anim.slide_in,R.anim.zoom_out)
    }

    fun gotoViewImage(id : Int,request : Int,tripUpdate : TripUpdate? = null) {
        val intent = Intent(context,ViewImagePage::class.java)
        intent.putExtra("id",id)
        // When tripUpdate is null, the "tu" extra is still added, with a null value.
        intent.putExtra("tu",tripUpdate)
        activity.startActivityForResult(intent,request)

    }

    /**
     * Sends an implicit ACTION_SEND plain-text intent. Wrapping it in a chooser makes the user
     * pick the receiving app each time instead of a stored default being used.
     */
    fun shareCruise(subject: String, body: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        sendIntent.putExtra(Intent.EXTRA_TEXT, body)
        context.startActivity(Intent.createChooser(sendIntent, "Share"))
    }


    /**
     * The activity parameter hides the field of the same name, so finish is called on the passed
     * activity. Sign-out through BrLoginService runs first. Then, only when isClose is true, the
     * login page opens with isRetainToken as its "is_synchronized" flag and the passed activity is
     * finished. With isClose false, the user is signed out but stays on the current screen.
     */
    fun logout(activity : Activity,isRetainToken : Boolean = false,isClose : Boolean = true,forceLogout : Boolean = false) {
        Log.i(context, BrBaseActivity.LOG_TAG, "Logout")
        BrLoginService(context).logout(isRetainToken,forceLogout)
        if (isClose) {
            gotoLandingPage(isRetainToken)
            activity.finish()
        }

    }

    fun gotoAppSupport(text: String) {
        val intent = Intent(context, AppSupportPage::class.java)
        intent.putExtra("message",text)
        activity.startActivity(intent)
    }

    fun gotoPostcardV2(
        picture: GalleryPicture,
        caption: String,
        isCollage : Boolean = false
    ) {
        val intent = Intent(context, PostcardPageV2::class.java)
        // Sent through the Parcelable overload, like the ship in gotoSelectDate.
        intent.putExtra("picture", picture as Parcelable)
        intent.putExtra("caption", caption)
        intent.putExtra("is_collage",isCollage)
        context.startActivity(intent)
        activity.overridePendingTransition(R.anim.slide_up,R.anim.zoom_out)
    }

    /**
     * Opens the system settings page for this app's details. A null argument returns without doing
     * anything. The parameter hides the context field. The method is open, so subclasses may
     * override it.
     */
    open fun startInstalledAppDetailsActivity(context: Activity?) {
        if (context == null) {
            return
        }
        val intent = Intent()

        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // The data URI has the form "package:<name>" with this app's package name, which selects
        // the details page for this app.
        intent.data = Uri.parse("package:" + context.packageName)
        // NEW_TASK runs settings in its own task. NO_HISTORY and EXCLUDE_FROM_RECENTS keep it off
        // the back stack and out of recents once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(intent)

    }
}
