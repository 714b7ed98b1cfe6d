/*
 * Drives one RecyclerView whose rows can hold several model types, and the runtime class of each
 * element picks its row. getItemViewType maps each element of arrayList to a VT code,
 * onCreateViewHolder inflates the layout and holder for that code, and onBindViewHolder casts the
 * element back and hands it, with the shared click listener, to the holder. A String element
 * becomes either a header row or a chat notification row, depending on its text. Callers fill
 * arrayList directly, so positions in the list are the adapter positions.
 */
package com.dalsarel.triptraka.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.holders.ChatNotifHolder
import com.dalsarel.triptraka.holders.ContactEmailHolder
import com.dalsarel.triptraka.holders.CruiseLineHolder
import com.dalsarel.triptraka.holders.CruiseShipHolder
import com.dalsarel.triptraka.holders.DepartureDateHolder
import com.dalsarel.triptraka.holders.EmailRecipientHolder
import com.dalsarel.triptraka.holders.FaqsHolder
import com.dalsarel.triptraka.holders.HeaderHolder
import com.dalsarel.triptraka.holders.NotificationHolder
import com.dalsarel.triptraka.holders.TripHolder
import com.dalsarel.triptraka.holders.TripUpdateHolder
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.ContactEmail
import com.dalsarel.triptraka.models.CruiseLine
import com.dalsarel.triptraka.models.CruiseShip
import com.dalsarel.triptraka.models.DepartureDate
import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.models.Faqs
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripUpdate
import java.util.ArrayList

open class RecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var context: Context = context
    /**
     * Passed to every holder that takes a listener. It must be non-null before binding trip
     * update, chat notification or notification rows, because those binds use !!.
     */
    var recyclerItemClickListener: RecyclerItemClickListener? = null
    /**
     * Mixed element list. The class of each element decides its view type, and each element is
     * cast back to that class when bound.
     */
    var arrayList = ArrayList<Any>()
    var isGroupAlbum = false
    /**
     * Created once and shared by every TripUpdateHolder bind.
     */
    var glideHelper:GlideHelper = GlideHelper(context)

    /**
     * View type codes. getItemViewType, onCreateViewHolder and onBindViewHolder must all agree on
     * them, or a holder is cast to the wrong class.
     */
    private val VT_CRUISE_LINE = 1
    private val VT_CRUISE_SHIPS = 2
    private val VT_DEPARTURE_DATE = 3
    private val VT_TRIP = 4
    /**
     * Unlike the other codes this one is public, so code outside the adapter can compare view
     * types against it.
     */
    val VT_TRIP_UPDATES = 5
    private val VT_EMAIL_RECIPIENT = 6
    private val VT_CONTACT_EMAIL = 7
    private val VT_HEADER = 8
    private val VT_FAQS = 9
    private val VT_PHOTO_UPLOAD = 10
    private val VT_NOTIFICATION = 11
    private val VT_CHAT_NOTIFICATION = 12

    init {
        arrayList = ArrayList()
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The branches are checked in order, and each one inflates its row layout for the matching
        // holder.
        if (viewType == VT_CRUISE_LINE) {
            return CruiseLineHolder(LayoutInflater.from(context).inflate(R.layout.row_cruise_line, null))
        }

        if (viewType == VT_CRUISE_SHIPS) {
            return CruiseShipHolder(LayoutInflater.from(context).inflate(R.layout.row_cruise_ship, null))
        }

        if (viewType == VT_DEPARTURE_DATE) {
            return DepartureDateHolder(LayoutInflater.from(context).inflate(R.layout.row_departure_date, null))
        }

        if (viewType == VT_TRIP) {
            return TripHolder(LayoutInflater.from(context).inflate(R.layout.row_trip, null))
        }

        if (viewType == VT_TRIP_UPDATES) {
            // Trip update rows use the photo grid layout.
            return TripUpdateHolder(LayoutInflater.from(context).inflate(R.layout.row_photo_grid, null))
        }

        if (viewType == VT_EMAIL_RECIPIENT) {
            return EmailRecipientHolder(LayoutInflater.from(context).inflate(R.layout.row_email_recipient, null))
        }

        if (viewType == VT_CONTACT_EMAIL) {
            return ContactEmailHolder(LayoutInflater.from(context).inflate(R.layout.row_contact_email, null))
        }

        if (viewType == VT_FAQS) {
            return FaqsHolder(LayoutInflater.from(context).inflate(R.layout.row_faqs, null))
        }

        if (viewType == VT_NOTIFICATION) {
            return NotificationHolder(LayoutInflater.from(context).inflate(R.layout.row_notification, null))
        }

        if (viewType == VT_CHAT_NOTIFICATION) {
            return ChatNotifHolder(LayoutInflater.from(context).inflate(R.layout.row_chatnotification, null))
        }

        // Fallback for every other code, including VT_HEADER and the -1 given to elements of
        // unknown class. An unknown element therefore gets a HeaderHolder, but no bind branch
        // matches -1, so the row keeps its inflated defaults.
        return HeaderHolder(LayoutInflater.from(context).inflate(R.layout.row_switch_cruise_header, null))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int){
        // itemViewType was set from getItemViewType when the holder was created, so each cast of
        // arrayList[position] matches only while the list has not changed since the adapter was
        // last notified.
        if (holder.itemViewType == VT_CRUISE_LINE) {
            val cruiseLine = (arrayList[position] as CruiseLine)
            (holder as CruiseLineHolder).setData(cruiseLine)
            (holder as CruiseLineHolder).setListener(recyclerItemClickListener)
        } else if (holder.itemViewType == VT_CRUISE_SHIPS){
            val cruiseShip = (arrayList[position] as CruiseShip)
            (holder as CruiseShipHolder).setData(cruiseShip)
            (holder as CruiseShipHolder).setListener(recyclerItemClickListener)
        } else if (holder.itemViewType == VT_DEPARTURE_DATE) {
            val depDate = (arrayList[position] as DepartureDate)
            (holder as DepartureDateHolder).setData(depDate)
            (holder as DepartureDateHolder).setListener(recyclerItemClickListener)
        } else if (holder.itemViewType == VT_TRIP) {
            val trip = (arrayList[position] as Trip)
            (holder as TripHolder).setData(trip)
            (holder as TripHolder).setListener(recyclerItemClickListener)
        } else if (holder.itemViewType == VT_TRIP_UPDATES) {
            val tripUpdate = (arrayList[position] as TripUpdate)
            (holder as TripUpdateHolder).setData(tripUpdate, glideHelper)
            (holder as TripUpdateHolder).setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_EMAIL_RECIPIENT) {
            val recipient = (arrayList[position] as EmailRecipient)
            (holder as EmailRecipientHolder).setData(recipient)
            (holder as EmailRecipientHolder).setListener(recyclerItemClickListener)
        } else if (holder.itemViewType == VT_CONTACT_EMAIL) {
            val contactEmail = (arrayList[position] as ContactEmail)
            (holder as ContactEmailHolder).setData(contactEmail)
            (holder as ContactEmailHolder).setListener(recyclerItemClickListener)
        } else if (holder.itemViewType == VT_HEADER) {
            // Header strings are passed to the holder unchanged.
            val headerText = (arrayList[position] as String)
            (holder as HeaderHolder).setData(headerText)
        } else if (holder.itemViewType == VT_CHAT_NOTIFICATION) {
            // Chat strings keep their "CHAT - " text when passed to the holder.
            val headerText = (arrayList[position] as String)
            (holder as ChatNotifHolder).setData(headerText)
            (holder as ChatNotifHolder).setListener(recyclerItemClickListener!!)
        } else if (holder.itemViewType == VT_FAQS) {
            val faqs = (arrayList[position] as Faqs)
            (holder as FaqsHolder).setData(faqs)
            (holder as FaqsHolder).setListener(recyclerItemClickListener)
        } else if (holder.itemViewType == VT_NOTIFICATION) {
            val notif = (arrayList[position] as NotificationItem)
            (holder as NotificationHolder).setData(notif)
            (holder as NotificationHolder).setListener(recyclerItemClickListener!!)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Checks run in order and the first matching class wins.
        if(arrayList[position] is CruiseLine) {
            return VT_CRUISE_LINE
        } else if (arrayList[position] is CruiseShip) {
            return VT_CRUISE_SHIPS
        } else if (arrayList[position] is DepartureDate) {
            return VT_DEPARTURE_DATE
        } else if (arrayList[position] is Trip) {
            return VT_TRIP
        } else if (arrayList[position] is TripUpdate) {
            return VT_TRIP_UPDATES
        } else if (arrayList[position] is EmailRecipient) {
            return VT_EMAIL_RECIPIENT
        } else if (arrayList[position] is ContactEmail) {
            return VT_CONTACT_EMAIL
        }  else if (arrayList[position] is String) {
            val headerText = (arrayList[position] as String)
            // The text is matched anywhere in the string. "CHAT - 3 new" becomes a chat
            // notification row, while "Upcoming trips" becomes a header.
            if (headerText.contains("CHAT - ")) {
                return VT_CHAT_NOTIFICATION
            }
            return VT_HEADER
        } else if (arrayList[position] is Faqs) {
            return VT_FAQS
        } else if (arrayList[position] is NotificationItem) {
            return VT_NOTIFICATION
        }
        // An element of any other class gets -1, which reaches the header fallback in
        // onCreateViewHolder.
        return -1
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

}
