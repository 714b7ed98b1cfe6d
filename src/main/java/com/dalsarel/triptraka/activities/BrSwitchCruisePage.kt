/*
 * Adds an add-cruise button to the inherited switch-cruise screen. Tapping it opens the booking
 * code page only when no startup message disables adding bookings and the ping check succeeds.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import android.widget.Button
import com.dalsarel.triptraka.R
import org.jetbrains.anko.doAsync

class BrSwitchCruisePage : SwitchCruisePage() {
    override fun contentLayoutResource(): Int {
        return R.layout.content_switch_cruise
    }

    override fun iniViews() {
        super.iniViews()

        (findViewById(R.id.btn_add_cruise) as Button).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.btn_add_cruise -> {
                // A startup message that disables adding bookings is shown in place of navigating.
                if (startupMessage != null) {
                    if (startupMessage!!.disableAddBooking) {
                        handleStartupMessage(null, true,false)
                        return
                    }
                }

                doAsync {
                    // The call to get() blocks, so the ping runs inside doAsync, off the main
                    // thread. A failed ping leaves the user on this page.
                    var pingResult = isPingConnected().get()

                    runOnUiThread {
                        if (pingResult) {
                            brNavHelper.gotoActivity(BookingCodePage::class.java)
                        }
                    }
                }
            }
        }
    }
}
