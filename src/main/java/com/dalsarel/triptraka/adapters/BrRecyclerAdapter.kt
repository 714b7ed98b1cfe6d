/*
 * Maps each entry of the base adapter's shared arrayList to a row layout and holder, chosen by the
 * entry's runtime type. getItemViewType picks a code from the VT_ constants by testing the item's
 * class, onCreateViewHolder inflates the matching layout and wraps it in its holder, and
 * onBindViewHolder casts holder and item back and hands the item, plus the public flags and
 * listeners below, to that holder. All three methods must agree on every code, because a holder
 * built for a code is cast by that same code when bound. Codes this class does not handle are
 * passed on to RecyclerAdapter.
 */
package com.dalsarel.triptraka.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.holders.ActivityWaiverHolder
import com.dalsarel.triptraka.holders.CruiseInfoHolder
import com.dalsarel.triptraka.holders.DailyCruiseHolder
import com.dalsarel.triptraka.holders.FoodMenuHolder
import com.dalsarel.triptraka.holders.GuestEDocHolder
import com.dalsarel.triptraka.holders.GuestHolder
import com.dalsarel.triptraka.holders.ItineraryHolder
import com.dalsarel.triptraka.holders.OfferHolder
import com.dalsarel.triptraka.holders.POIMapHolder
import com.dalsarel.triptraka.holders.SelectActivityItemHolder
import com.dalsarel.triptraka.holders.SelectActivityPacingHolder
import com.dalsarel.triptraka.holders.SelectActivitySummaryHolder
import com.dalsarel.triptraka.holders.SelectGuestHolder
import com.dalsarel.triptraka.holders.ShipRestaurantHolder
import com.dalsarel.triptraka.holders.SurveyItemHolder
import com.dalsarel.triptraka.holders.TripActivityHolder
import com.dalsarel.triptraka.interfaces.OnActivitySelectionResponseListener
import com.dalsarel.triptraka.interfaces.OnChangePaceListener
import com.dalsarel.triptraka.interfaces.OnPacingResponseListener
import com.dalsarel.triptraka.interfaces.OnSurveyResponseListener
import com.dalsarel.triptraka.models.ActivityData
import com.dalsarel.triptraka.models.CruiseInfo
import com.dalsarel.triptraka.models.DailyCruiser
import com.dalsarel.triptraka.models.DiningMenu
import com.dalsarel.triptraka.models.Guest
import com.dalsarel.triptraka.models.GuestDoc
import com.dalsarel.triptraka.models.ItemSelectedOptions
import com.dalsarel.triptraka.models.Offer
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.POIMapResult
import com.dalsarel.triptraka.models.ShipRestaurant
import com.dalsarel.triptraka.models.SurveyItemResponse
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.models.WaiverResponse

/**
 * Uses context, arrayList and recyclerItemClickListener from RecyclerAdapter. The configuration
 * vars below are only read inside onBindViewHolder and getItemViewType, so they should be set
 * before rows are shown, and rows must be rebound for a change to appear.
 */
class BrRecyclerAdapter(context: Context) : RecyclerAdapter(context) {

    /**
     * View-type codes. Each must differ from the others and from any code RecyclerAdapter
     * produces, since onCreateViewHolder and onBindViewHolder test these first and pass only
     * unmatched codes to super.
     */
    private val VT_DAILY_CRUISE = 101
    private val VT_GUEST = 102
    private val VT_DAILY_ACTIVITY = 103
    private val VT_HEALTH_SURVEY = 104
    private val VT_SELECTACTIVITY_PACING = 105
    private val VT_SELECTACTIVITY_ITEM = 106
    private val VT_SELECTRESTAURANT = 107
    private val VT_FOODMENU = 108
    private val VT_POI = 109
    private val VT_SELECTABLE_GUEST = 110
    private val VT_GUEST_EDOC = 111
    private val VT_OFFER = 112
    private val VT_POIMAPS = 113
    private val VT_CRUISEINFO = 114
    private val VT_WAIVER = 115
    private val VT_SELECTIONS_SUMMARY = 116

    /**
     * surveyListener may stay null because it is assigned as is. activitySelectionListener and
     * pacingListener are force-unwrapped, so they must be set before any ActivityData row or
     * pacing marker row is bound, or binding throws NullPointerException.
     */
    var surveyListener: OnSurveyResponseListener? = null
    var activitySelectionListener: OnActivitySelectionResponseListener? = null
    var pacingListener: OnPacingResponseListener? = null
    /**
     * Handed unchanged to every survey row on bind; may be null.
     */
    var ratingGuides: ArrayList<ItemSelectedOptions>? = null
    /**
     * Read by getItemViewType on each call to choose between the plain and the selectable layout
     * for Guest items.
     */
    var guestSelectable: Boolean = false
    /**
     * Passed only to SelectGuestHolder together with disabledGuests; either list may be null.
     */
    var selectedGuests: ArrayList<String>? = null
    var disabledGuests: ArrayList<String>? = null
    /**
     * Bound to the pacing row in place of a list item, because that row's list entry is only a
     * marker string.
     */
    var selectedPacing: String? = null
    /**
     * Given to both the activity item rows and the pacing row.
     */
    var isEditable: Boolean = false
    /**
     * Starts empty rather than null; along with paceSelectable and onChangePaceListener it is
     * handed only to selectable guest rows.
     */
    var paceSelected : HashMap<String, String> = hashMapOf()
    var paceSelectable = false
    var onChangePaceListener: OnChangePaceListener? = null

    /**
     * Passed to every survey row on bind, so toggling it affects only rows bound after the change.
     */
    var showValidation = false

    /**
     * A chain of independent checks, each returning its holder. Example: code 110
     * (VT_SELECTABLE_GUEST) skips the first four tests and inflates row_select_guest into a
     * SelectGuestHolder. Each layout is inflated with a null parent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == VT_DAILY_CRUISE) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_daily_cruise, null)
            return DailyCruiseHolder(view)
        }

        if (viewType == VT_CRUISEINFO) {
            // CruiseInfo rows reuse the row_daily_cruise layout, so CruiseInfoHolder works on the
            // same view tree as DailyCruiseHolder.
            val view = LayoutInflater.from(context).inflate(R.layout.row_daily_cruise, null)
            return CruiseInfoHolder(view)
        }

        if (viewType == VT_GUEST) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_guest, null)
            return GuestHolder(view)
        }

        if (viewType == VT_SELECTABLE_GUEST) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_select_guest, null)
            return SelectGuestHolder(view)
        }

        if (viewType == VT_DAILY_ACTIVITY) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_trip_activity, null)
            return TripActivityHolder(view)
        }

        if (viewType == VT_HEALTH_SURVEY) {
            val view = LayoutInflater.from(context).inflate(R.layout.survey_item, null)
            return SurveyItemHolder(view)
        }

        if (viewType == VT_SELECTACTIVITY_PACING) {
            val view = LayoutInflater.from(context).inflate(R.layout.view_activityselection_pacing, null)
            return SelectActivityPacingHolder(view)
        }

        if (viewType == VT_SELECTACTIVITY_ITEM) {
            val view = LayoutInflater.from(context).inflate(R.layout.view_activityselection_itinerary, null)
            return SelectActivityItemHolder(view)
        }

        if (viewType == VT_SELECTRESTAURANT) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_restaurant, null)
            return ShipRestaurantHolder(view)
        }

        if (viewType == VT_FOODMENU) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_food_menu, null)
            return FoodMenuHolder(view)
        }

        if (viewType == VT_POI) {
            // POI rows reuse the row_restaurant layout but are wrapped in ItineraryHolder instead
            // of ShipRestaurantHolder.
            val view = LayoutInflater.from(context).inflate(R.layout.row_restaurant, null)
            return ItineraryHolder(view)
        }

        if (viewType == VT_GUEST_EDOC) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_guest_edoc, null)
            return GuestEDocHolder(view)
        }

        if (viewType == VT_OFFER) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_offer, null)
            return OfferHolder(view)
        }
        if (viewType == VT_POIMAPS) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_poimap, null)
            return POIMapHolder(view)
        }
        if (viewType == VT_WAIVER) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_activity_waiver, null)
            return ActivityWaiverHolder (view)
        }

        if (viewType == VT_SELECTIONS_SUMMARY) {
            val view = LayoutInflater.from(context).inflate(R.layout.view_activityselection_summary, null)
            return SelectActivitySummaryHolder(view)
        }

        // Any code not matched above, including codes from the base class, is created by
        // RecyclerAdapter.
        return super.onCreateViewHolder(parent, viewType)
    }

    /**
     * Each branch casts arrayList[position] to the model that getItemViewType matched for that
     * code, so the two methods must stay in step or the cast throws ClassCastException. Every
     * branch except pacing force-unwraps recyclerItemClickListener, so it must be set before rows
     * bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == VT_DAILY_CRUISE) {
            val guest = arrayList[position] as DailyCruiser
            val surveyHolder = holder as DailyCruiseHolder
            surveyHolder.setData(guest)
            surveyHolder.setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_GUEST) {
            val guest = arrayList[position] as Guest
            val guestHolder = holder as GuestHolder
            guestHolder.setData(guest)
            guestHolder.setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_SELECTABLE_GUEST) {
            val guest = arrayList[position] as Guest
            val guestHolder = holder as SelectGuestHolder
            // Selectable guest rows get the adapter-wide selection lists, pace map and pace flag,
            // so every such row reads the same shared state.
            guestHolder.setData(guest, selectedGuests, disabledGuests, paceSelected, paceSelectable)
            guestHolder.setListener(recyclerItemClickListener!!, onChangePaceListener)
        } else if (holder.itemViewType == VT_DAILY_ACTIVITY) {
            val activity = arrayList[position] as TripActivity
            val activityHolder = holder as TripActivityHolder
            activityHolder.setData(activity)
            activityHolder.setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_HEALTH_SURVEY) {
            val itemResponse = arrayList[position] as SurveyItemResponse
            val guestHolder = holder as SurveyItemHolder
            guestHolder.setData(itemResponse, showValidation, ratingGuides)
            // Assigned on every bind, so a recycled holder always picks up the current listener,
            // even when it is null.
            guestHolder.surveyResponseListener = surveyListener
            guestHolder.setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_SELECTACTIVITY_ITEM) {
            val activityData = arrayList[position] as ActivityData
            val activityDataHolder = holder as SelectActivityItemHolder
            // The holder receives this adapter itself as well as the selection listener and edit
            // flag.
            activityDataHolder.setData(activityData, this, activitySelectionListener!!, isEditable)
            activityDataHolder.setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_SELECTRESTAURANT) {
            val activityData = arrayList[position] as ShipRestaurant
            val holder = holder as ShipRestaurantHolder
            holder.setData(activityData)
            holder.setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_FOODMENU) {
            val holder = holder as FoodMenuHolder
            holder.setData(arrayList[position] as DiningMenu)
            holder.setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_POI) {
            val holder = holder as ItineraryHolder
            holder.setData(arrayList[position] as POI)
            holder.setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_GUEST_EDOC) {
            val holder = holder as GuestEDocHolder
            holder.setData(arrayList[position] as GuestDoc)
            holder.setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_CRUISEINFO) {
            val holder = holder as CruiseInfoHolder
            holder.setData(arrayList[position] as CruiseInfo)
            holder.setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_SELECTACTIVITY_PACING) {
            val activityPacingHolder = holder as SelectActivityPacingHolder
            // Reads nothing from arrayList and sets no click listener; the row shows
            // selectedPacing and reports through pacingListener.
            activityPacingHolder.setData(selectedPacing, pacingListener!!, isEditable)
        } else if (holder.itemViewType == VT_OFFER) {
            val holder = holder as OfferHolder
            holder.setListener(recyclerItemClickListener!!)
            val offer = arrayList[position] as Offer
            holder.setData(offer)
        } else if (holder.itemViewType == VT_POIMAPS) {
            val holder = holder as POIMapHolder
            holder.setListener(recyclerItemClickListener!!)
            val poiMap = arrayList[position] as POIMapResult
            holder.setData(poiMap)
        } else if (holder.itemViewType == VT_WAIVER) {
            val holder = holder as ActivityWaiverHolder
            holder.setListener(recyclerItemClickListener!!)
            val waiverResponse = arrayList[position] as WaiverResponse
            holder.setData(waiverResponse)
        }

        // Runs for every holder after the specific setup above, and is the only binding step for
        // codes handled by RecyclerAdapter.
        super.onBindViewHolder(holder, position)
    }

    /**
     * Checks run in order and the first match wins, so if one model type were a subtype of
     * another, the earlier check would decide its row. Example: a Guest at position 3 with
     * guestSelectable true returns 110, which later gives a SelectGuestHolder bound with
     * arrayList[3] as Guest.
     */
    override fun getItemViewType(position: Int): Int {
        if (arrayList[position] is DailyCruiser) {
            return VT_DAILY_CRUISE
        }
        if (arrayList[position] is Guest) {
            // Because this flag is read on each call, changing it switches Guest rows only as they
            // are asked for their type again.
            if (guestSelectable) {
                return VT_SELECTABLE_GUEST
            }
            return VT_GUEST
        }
        if (arrayList[position] is TripActivity) {
            return VT_DAILY_ACTIVITY
        }
        if (arrayList[position] is SurveyItemResponse) {
            return VT_HEALTH_SURVEY
        }
        if (arrayList[position] is ActivityData) {
            return VT_SELECTACTIVITY_ITEM
        }
        if (arrayList[position] is ActivityData) {
            return VT_SELECTACTIVITY_ITEM
        }
        if (arrayList[position] is ShipRestaurant) {
            return VT_SELECTRESTAURANT
        }
        if (arrayList[position] is DiningMenu) {
            return VT_FOODMENU
        }
        if (arrayList[position] is POI) {
            return VT_POI
        }
        if (arrayList[position] is GuestDoc) {
            return VT_GUEST_EDOC
        }
        if (arrayList[position] is CruiseInfo) return VT_CRUISEINFO

        if (arrayList[position] is Offer) {
            return VT_OFFER
        }
        if (arrayList[position] is POIMapResult) {
            return VT_POIMAPS
        }
        if (arrayList[position] is WaiverResponse) {
            return VT_WAIVER
        }
        // The pacing row is represented in the list by the marker string "pacing"
        if (arrayList[position] is kotlin.String && arrayList[position] as kotlin.String == "pacing") {
            return VT_SELECTACTIVITY_PACING
        }
        // Items of any other type get whatever code RecyclerAdapter assigns.
        return super.getItemViewType(position)
    }
}
