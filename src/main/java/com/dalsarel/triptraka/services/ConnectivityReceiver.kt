/*
 * Forwards every connectivity broadcast to one listener held in the companion object, passing
 * whether Utils reports the network as available. Assigning a new listener replaces the previous
 * one, and with none set the broadcast is simply dropped.
 */
package com.dalsarel.triptraka.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dalsarel.triptraka.helpers.Utils

// Listen for connectivity changes
class ConnectivityReceiver : BroadcastReceiver() {

    // listener pattern for easier change states
    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The availability check runs only when a listener is registered.
        connectivityReceiverListener?.onNetworkConnectionChanged(isConnectedOrConnecting(context!!))
    }

    private fun isConnectedOrConnecting(context: Context): Boolean {
        return Utils.isNetworkAvailable(context)
    }

    companion object {
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
    }
}
