/*
 * Opens the app's screens from one activity: each method builds an explicit Intent for a single
 * target page, attaches the identifiers or whole objects that page reads as string-keyed extras,
 * and launches it. Some launches go through the context inherited from NavHelper and others
 * through the held activity. Only the activity calls use startActivityForResult, so their results
 * come back to that activity's onActivityResult under the given request code. Two launches also
 * set a custom opening animation.
 */
package com.dalsarel.triptraka.helpers

import android.app.Activity
import android.content.Intent

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.activities.BrPOIMapsPage
import com.dalsarel.triptraka.activities.BrViewWebOffer
import com.dalsarel.triptraka.activities.DailyActivityPageBr
import com.dalsarel.triptraka.activities.ItineraryMapMessagePage
import com.dalsarel.triptraka.activities.NotificationPage
import com.dalsarel.triptraka.activities.NotificationViewPage
import com.dalsarel.triptraka.activities.OnboardQuestionnairePage
import com.dalsarel.triptraka.activities.SelectActivityPage
import com.dalsarel.triptraka.activities.SelectGuestPage
import com.dalsarel.triptraka.activities.SelectPOIPage
import com.dalsarel.triptraka.activities.SelectRestaurantPage
import com.dalsarel.triptraka.activities.ViewCruiseInfoPage
import com.dalsarel.triptraka.activities.ViewDailyCruisePage
import com.dalsarel.triptraka.activities.ViewDestinationMapPage
import com.dalsarel.triptraka.activities.ViewDiningMenuPage
import com.dalsarel.triptraka.activities.ViewGuestEDocPage
import com.dalsarel.triptraka.activities.ViewOfferPage
import com.dalsarel.triptraka.activities.ViewWaiverPage
import com.dalsarel.triptraka.models.CruiseInfo
import com.dalsarel.triptraka.models.DailyCruiser
import com.dalsarel.triptraka.models.DiningMenu
import com.dalsarel.triptraka.models.FeatureButtonItem
import com.dalsarel.triptraka.models.Guest
import com.dalsarel.triptraka.models.GuestDoc
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.Offer
import com.dalsarel.triptraka.models.WaiverResponse

import java.util.ArrayList

/**
 * The activity is kept as a property as well as being passed to NavHelper, because
 * startActivityForResult and overridePendingTransition are Activity methods, not Context ones.
 */
class BrNavHelper(val activity: Activity): NavHelper(activity) {

    fun gotoViewDailyCruise(dailyCruise: DailyCruiser) {
        val intent = Intent(context, ViewDailyCruisePage::class.java)
        // Only the id travels in the intent, so the key daily_cruise_id has to stay in step with
        // the key ViewDailyCruisePage reads.
        intent.putExtra("daily_cruise_id", dailyCruise.id)
        context.startActivity(intent)
    }

    fun gotoViewCruiseInfo(cruiseInfo: CruiseInfo) {
        val intent = Intent(context, ViewCruiseInfoPage::class.java)
        intent.putExtra("cruiseinfo_id", cruiseInfo.id)
        context.startActivity(intent)
    }

    fun gotoViewCruiseOffer(offer: Offer) {
        android.util.Log.d("TESSTTT", offer.toString())
        val intent = Intent(context, ViewOfferPage::class.java)
        intent.putExtra("offer_id", offer.offerId)
        context.startActivity(intent)
    }

    /**
     * Unlike gotoViewCruiseOffer, this also sends the offer's trip id and url, so BrViewWebOffer
     * gets them from the intent along with the offer id.
     */
    fun gotoViewWebOffer(offer: Offer) {
        val intent = Intent(context, BrViewWebOffer::class.java)
        intent.putExtra("offer_id", offer.offerId)
        intent.putExtra("trip_id", offer.tripId)
        intent.putExtra("url", offer.url)
        context.startActivity(intent)
    }

    fun gotoViewWaiver(waiver: WaiverResponse) {
        val intent = Intent(context, ViewWaiverPage::class.java)
        // The whole WaiverResponse goes into the intent, so that type has to be Parcelable or
        // Serializable for a putExtra overload to accept it.
        intent.putExtra("waiver", waiver)
        context.startActivity(intent)
    }

    fun gotoViewGuestEDoc(guestDoc: GuestDoc) {
        val intent = Intent(context, ViewGuestEDocPage::class.java)
        intent.putExtra("edoc_id", guestDoc.id)
        context.startActivity(intent)
    }

    fun gotoSelectRestaurant() {
        val intent = Intent(context, SelectRestaurantPage::class.java)
        // Request code 101 is also used by gotoSelectPOI, so onActivityResult gets the same code
        // from either picker and has to tell them apart some other way.
        activity.startActivityForResult(intent, 101)
    }

    fun gotoSelectPOI() {
        val intent = Intent(context, SelectPOIPage::class.java)
        activity.startActivityForResult(intent, 101)
    }

    fun gotoViewDiningMenu(diningMenu: DiningMenu) {
        val intent = Intent(context, ViewDiningMenuPage::class.java)
        // Three extras are sent, so the menu page gets its title and restaurant id without looking
        // them up from the menu id.
        intent.putExtra("dining_menu_id", diningMenu.id)
        intent.putExtra("dining_menu_title", diningMenu.mealName)
        intent.putExtra("restaurant_id", diningMenu.restaurantId)
        context.startActivity(intent)
    }

    fun gotoGuestList(guests: ArrayList<Guest>, resultKey: Int) {
        val intent = Intent(context, SelectGuestPage::class.java)
        // ArrayList is Serializable, so the list is written through the Serializable overload, and
        // each Guest in it must serialize too.
        intent.putExtra("guests", guests)
        // The caller picks the request code, so one activity can open the guest picker for several
        // purposes and route each result by resultKey.
        activity.startActivityForResult(intent, resultKey)
    }

    fun gotoGuestSurvey(surveyId: String, tripId: String) {
        val intent = Intent(context, OnboardQuestionnairePage::class.java)
        intent.putExtra("survey_id", surveyId)
        intent.putExtra("trip_id", tripId)
        activity.startActivity(intent)
    }

    fun gotoDailyActivities(poiId: String, day: Int) {
        val intent = Intent(context, DailyActivityPageBr::class.java)
        intent.putExtra("poi_id", poiId)
        intent.putExtra("day", day)
        // Request code 111 keeps this result apart from the 101 used by the restaurant and POI
        // pickers.
        activity.startActivityForResult(intent, 111)
    }

    fun gotoDestinationMap(mapUrl: String) {
        val intent = Intent(context, ViewDestinationMapPage::class.java)
        intent.putExtra("map_url", mapUrl)
        activity.startActivity(intent)
    }

    fun gotoMultipleMaps(poiKey: String) {
        val intent = Intent(context, BrPOIMapsPage::class.java)
        intent.putExtra("poi_key", poiKey)
        activity.startActivity(intent)
    }

    fun gotoNotificationView(notifItem: NotificationItem, isDirect: Boolean = false) {
        val intent = Intent(context, NotificationViewPage::class.java)
        intent.putExtra("notif_item", notifItem)
        // isDirect defaults to false but is always written, so NotificationViewPage always
        // receives an is_direct value.
        intent.putExtra("is_direct", isDirect)
        context.startActivity(intent)
    }

    fun gotoNotificationPage(needsReload: Boolean = false) {
        val intent = Intent(context, NotificationPage::class.java)
        intent.putExtra("needs_reload", needsReload)
        context.startActivity(intent)
    }
    fun gotoItineraryMapMessage(featureButtonItem: FeatureButtonItem) {
        val intent = Intent(context, ItineraryMapMessagePage::class.java)
        intent.putExtra("feature_button", featureButtonItem)
        activity.startActivity(intent)
        // overridePendingTransition must follow startActivity directly. Here slide_up is the enter
        // animation for the new page and zoom_out the exit animation for this one.
        activity.overridePendingTransition(
            R.anim.slide_up,
            R.anim.zoom_out
        )
    }

    fun gotoSelectActivity(isPostTrip: Boolean = false,
         offlineSubmitMessage: String = "",
         lostMessage: String = "",
         unsavedChangesMessage: String = "",
         retainMinutes: Int = 60) {
        val intent = Intent(context, SelectActivityPage::class.java)
        // All five extras are written even when left at their defaults, so SelectActivityPage gets
        // empty strings and a retain time of 60 rather than missing keys.
        intent.putExtra("post_trip", isPostTrip)
        intent.putExtra("offline_submit_message", offlineSubmitMessage)
        intent.putExtra("lost_message", lostMessage)
        intent.putExtra("unsaved_changes_message", unsavedChangesMessage)
        intent.putExtra("retain_minutes", retainMinutes)
        activity.startActivity(intent)
        activity.overridePendingTransition(
            R.anim.slide_up,
            R.anim.zoom_out
        )
    }
}
