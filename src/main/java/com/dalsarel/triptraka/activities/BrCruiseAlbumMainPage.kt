/*
 * Extends the album main page so its notification button opens the notification page.
 */
package com.dalsarel.triptraka.activities

class BrCruiseAlbumMainPage : CruiseAlbumMainPage() {

    override fun iniViews() {
        super.iniViews()


        btnNotification.setOnClickListener({
            brNavHelper.gotoNotificationPage()
        })
    }




}
