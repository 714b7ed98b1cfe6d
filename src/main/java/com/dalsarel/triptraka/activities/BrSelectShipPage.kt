/*
 * Uses its own select-ship layout and makes the can't-find-cruise text open an alert about ship
 * availability, on top of the inherited ship selection.
 */
package com.dalsarel.triptraka.activities

import android.widget.TextView
import com.dalsarel.triptraka.R

class BrSelectShipPage : SelectShipPage() {
    override fun contentLayoutResource(): Int {
        return R.layout.content_select_ship
    }

    override fun iniViews() {
        super.iniViews()

        findViewById<TextView>(R.id.txt_cant_find_cruise).setOnClickListener {
            showAlert(getString(R.string.br_ama_selectcruise_availabilityaccross_label), getString(R.string.dialog_description_ship_availability)).show()
        }
    }
}
