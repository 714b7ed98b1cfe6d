/*
 * Checks the login token each time it is invoked and then acts on any navigation that is waiting
 * on the shared application object. A token result other than Valid shows an alert whose button
 * logs the user out. After the token check, the code opens a pending deep link, then a pending
 * survey reminder, then the notification page for a pending push message. The deep link and the
 * survey reminder are cleared once they are used.
 */
package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.services.BrLoginService
import com.dalsarel.triptraka.services.TokenValidResult

internal class BrMainPageTokenCheck(private val loginService: BrLoginService,
                                    private val page: BrMainPage) : (Boolean) -> Unit {
    /**
     * The valid argument is ignored, and validity is read from loginService instead.
     */
    override fun invoke(valid: Boolean) {
        val tokenIsValid = loginService.isTokenValid()
        // Only the three invalid results give a message, so Valid and any other result show no
        // dialog.
        val msg = when(tokenIsValid) {
            TokenValidResult.Valid -> {
                Log.d(page,"UI_Token","Token valid: $tokenIsValid")
                null
            }
            TokenValidResult.InvalidFacebook -> page.getString(R.string.br_main_dialog_token_revoked_fb)
            TokenValidResult.Invalid -> page.getString(R.string.br_main_dialog_token_revoked)
            TokenValidResult.InvalidApi -> page.getString(R.string.br_main_dialog_token_revoked_api)
            else -> null
        }


        if (msg != null) {
            Log.d(page,"UI_Token","Invalid token - $msg - logging out")
            val dialog = page.showAlert("",msg)
            // Logout waits for the tap, so the navigation steps below still run while the dialog
            // is open.
            dialog.setOnClickListener({
                dialog.dismiss()
                page.brNavHelper.logout(page)
            } ,null)
        }

        if(page.mainApplication.deepLinkUri != null){
            val pathsegments = page.mainApplication.deepLinkUri!!.pathSegments
            // A path of /survey/42 gives param "survey" and itemId "42", and getOrNull returns
            // null rather than throwing on shorter paths.
            val param = pathsegments.getOrNull(0)
            val itemId = pathsegments.getOrNull(1)

            Log.d(page, "ActionMenu", "${param}")

            when(param){
                "survey"-> {
                    if(itemId!=null){
                        // This throws if there is no active trip id.
                        page.brNavHelper.gotoGuestSurvey(itemId, page.preferences.tripActiveId!!)
                    }
                }
                "menu"->{
                    page.showMenu()
                }
                else ->{
                }
            }
            // The link is cleared here so later invocations do not act on it again.
            page.mainApplication.deepLinkUri = null
        }

        // A tapped survey reminder (LocalNotificationHelper, kept by SplashPage) opens its survey.
        page.mainApplication.notifSurveyid?.let { surveyId ->
            page.mainApplication.notifSurveyid = null
            page.brNavHelper.gotoGuestSurvey(surveyId, page.mainApplication.notifTripId ?: page.preferences.tripActiveId!!)
        }
        // A tapped push message (PushService, kept by SplashPage) opens the inbox, which opens it.
        if (page.mainApplication.pushNotificationId.isNotEmpty()) {
            page.brNavHelper.gotoNotificationPage(true)
        }

    }
}
