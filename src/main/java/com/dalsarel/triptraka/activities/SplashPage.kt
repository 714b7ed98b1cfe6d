/*
 * Startup screen that captures launch inputs, prepares local data and routes the user according to
 * login state. iniData copies the notification trip and survey ids, a push notification id and a
 * default rating preference into the application and preferences, then starts the initial data
 * migration. onCreate records any deep link uri. setUI resets photo sync on all trips, shows the
 * splash image and calls loadData. loadData checks connectivity on a background coroutine and runs
 * the startup message only when online, after which checkLogin navigates and closes the splash.
 */
package com.dalsarel.triptraka.activities

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.RatingPreference
import com.dalsarel.triptraka.services.BrLoginService
import com.dalsarel.triptraka.services.DataMigrationService
import com.dalsarel.triptraka.services.LoginStatus

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashPage : BrBaseActivity() {

    private var imageSplash: ImageView? = null

    override fun iniData() {
        super.iniData()
        this.analyticsScreenName = "Splash"

        var intent = getIntent();
        var extras = intent.getExtras();
        // When the launch intent carries no extras, the notification ids kept on the application
        // are left as they were.
        if(extras != null){
            mainApplication.notifTripId = extras!!.getString("tripId");
            mainApplication.notifSurveyid = extras!!.getString("surveyId");
            Log.d(this,"SURVEYYYY","Splash TripId: "+ extras + " "+ mainApplication.notifTripId)
        }
        Log.i(this, LOG_TAG, "SurveyNotification "+ extras)
        this.hasToolbar = false
        this.hasNotification = false
        this.isCheckstartup = false

        val _ratingPref = preferences.ratingPreference
        //handle notification data
        val notifId = this.intent.getStringExtra("notif_id")
        // The push notification id is kept only when it is non-empty and a token is stored.
        if (!notifId.isNullOrEmpty() && preferences.token != null) {
            MainApplication.getInstance()!!.pushNotificationId = notifId
        }
        //add rating pref if none is stored
        if (_ratingPref == null) {
            preferences.ratingPreference = RatingPreference()
        }

        val appName = String.format("App Name: %1\$s \n", mainApplication.getApplicationName())
        Log.i(this, LOG_TAG, appName)

        //attempt to migrate data from old setup
        DataMigrationService.shared.initialMigration(this)
    }

    override fun iniViews() {
        super.iniViews()

        imageSplash = this.findViewById<ImageView?>(R.id.img_splash)
    }

    override fun setUI() {
        super.setUI()

        TripRepository(this).resetAllPhotoSync()

        imageSplash!!.setImageResource(R.drawable.img_splash)
        loadData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var uri : Uri? = null
        val intent = this.intent
        val action = intent?.action
        uri = this@SplashPage.getIntent()?.data
        // Only a launch that carries intent data sets deepLinkUri; action is used just for
        // logging.
        if (uri != null) {
            Log.d(this, "DeepLink", "Received deeplinking url " + uri.toString() + " " + action)
            mainApplication.deepLinkUri = uri
        }
    }

    fun loadData() {
        GlobalScope.launch {
            // get() waits inside the coroutine for the ping result before branching.
            var hasInternet = isPingConnected(false, false, false).get() as Boolean

            if (!hasInternet) {
                this@SplashPage.checkLogin()

            } else {
                // The startup message is requested only when connected, and both branches still
                // reach checkLogin.
                BrDataManager().startupMessage(true)

                this@SplashPage.checkLogin()
            }
        }
    }

    private fun checkLogin() {
        // checkLogin is called from the background coroutine, so posting to the splash image's
        // view runs the navigation on the UI thread.
        this.imageSplash!!.post {
            val loginService = BrLoginService(this@SplashPage)
            when (loginService.isLoggedIn()) {
                LoginStatus.AccountCreated -> this@SplashPage.brNavHelper.gotoAccountCreated(false)
                LoginStatus.Logout -> this@SplashPage.brNavHelper.gotoLandingPage()
                LoginStatus.LoggedIn -> this@SplashPage.brNavHelper.gotoMainPage()
                LoginStatus.RetrySync -> this@SplashPage.brNavHelper.logout(this@SplashPage,true)
            }

            // Finishing after every login status keeps the splash out of the back stack.
            this@SplashPage.finish()
        }
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_splash
    }
}
