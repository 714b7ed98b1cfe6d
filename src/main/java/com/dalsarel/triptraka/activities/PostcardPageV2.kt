/*
 * Previews a postcard by filling an HTML template with the chosen picture, the member's name and a
 * caption, then showing it in a WebView. iniData reads the caption, picture and collage flag from
 * the intent, and iniViews binds wv. setUI loads the active trip and account profile on a
 * background coroutine, then calls setPostcard on the UI thread. setPostcard picks a template,
 * builds htmlContent off the main thread, and hands it to setupWeb on the UI thread. Any failure
 * shows a dialog that closes the page.
 */
package com.dalsarel.triptraka.activities

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BitmapUtils
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.GalleryPicture
import com.dalsarel.triptraka.models.Trip
import java.io.File
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class PostcardPageV2 : BrBaseActivity() {
    /**
     * isRemote picks how the bitmap is loaded, and isCropped decides whether its file is deleted
     * on back press.
     */
    lateinit var picture: GalleryPicture
    var isCollage: Boolean = false

    lateinit var wv: WebView
    /**
     * Rebuilt on a background coroutine in setPostcard and read on the UI thread by setupWeb once
     * the build has finished.
     */
    var htmlContent: String= ""
    lateinit var accountProfile: AccountProfile
    lateinit var trip: Trip
    var caption: String = ""

    override fun contentLayoutResource(): Int = R.layout.content_webview

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Preview Postcard")
        setHasBack(true)
        pageTitle =getString(R.string.previewpostcard_title)


        // A missing "caption" or "picture" extra throws a NullPointerException here because of the
        // !! checks.
        caption = intent.getStringExtra("caption")!!
        picture = intent.getParcelableExtra("picture")!!
        isCollage = intent.getBooleanExtra("is_collage", false)
    }

    override fun iniViews() {
        super.iniViews()
        wv = findViewById(R.id.webview)
    }

    override fun setUI() {
        super.setUI()
        showLoadingMain(true)
        // trip and accountProfile are lateinit, so setPostcard is started only after both are
        // assigned; a null active trip id, trip or profile throws inside this coroutine.
        GlobalScope.launch {
            val manager = BrDataManager()
            trip = manager.trip(preferences.tripActiveId!!)!!

            accountProfile = BrDataManager().accountProfile()!!

            runOnUiThread {
                setPostcard()
            }
        }
    }

    fun setPostcard() {
        GlobalScope.launch {
            val path = picture.path
            // A remote load that throws IOException shows the error dialog, and return@launch
            // stops the build there.
            val original = if(!picture.isRemote) {
                BitmapUtils.bitmapFromPath(path, isCollage)
            } else {
                try {
                    BitmapUtils.bitmapFromRemote(path, this@PostcardPageV2)
                } catch (e: IOException) {
                    runOnUiThread { showAlertError() }
                    return@launch
                }
            }

            htmlContent =""
            // The resized copy is what gets embedded, while the template choice below uses the
            // original's size.
            val resized = BitmapUtils.resize(original, 1000, 1000)
            val base64 = BitmapUtils.base64FromBitmap(resized)
            // Template is chosen by the orientation of the original picture
            var htmlId: String?
            if(original.width > original.height) {
                htmlId = trip.postcardHtmlLandscapeId
            } else {
                htmlId = trip.postcardHtmlPortraitId
            }

            Log.d("POSTCARDDD","$" + original.width + " " + original.height)

            // A null template id and a template the lookup cannot find both end in the same error
            // dialog.
            htmlId?.let {
                val emailTemplate = BrDataManager().emailTemplate(it)
                emailTemplate?.let {
                    Log.d("Html",it.id)
                    Log.d("HtmlLandscapeId","${trip.postcardHtmlLandscapeId}")
                    Log.d("HtmlPortId","${trip.postcardHtmlPortraitId}")
                    htmlContent = it.html
                    // A data URI puts the image inside the HTML itself, so the page needs no
                    // separate image fetch.
                    val imageUri = "data:image/png;base64," + base64
                    // Null names become empty strings, so their placeholders are removed rather
                    // than left visible.
                    val firstName = if (accountProfile.fname!=null) accountProfile.fname else ""
                    val lastName = if (accountProfile.lname!=null) accountProfile.lname else ""
                    // Fill the template placeholders
                    htmlContent = htmlContent!!.replace("[@TripMemberFirstName]", TextUtils.htmlEncode(firstName!!))
                    htmlContent = htmlContent!!.replace("[@TripMemberLastName]", TextUtils.htmlEncode(lastName!!))
                    htmlContent = htmlContent!!.replace("[@TripUpdateMessage]", TextUtils.htmlEncode(caption))
                    htmlContent = htmlContent!!.replace("[@Sys_ViewedUrl]", "")
                    htmlContent = htmlContent!!.replace("[@Sys_UnsubscribeUrl]", "")
                    htmlContent = htmlContent!!.replace("[@TripUpdateImageUrl]", imageUri)

                    // The loading indicator is cleared and the page rendered only when the
                    // template was filled.
                    runOnUiThread {
                        showLoadingMain(false)
                        setupWeb()
                    }
                } ?: run {
                    runOnUiThread {
                       showAlertError()
                    }
                }
            } ?: run {
                runOnUiThread {
                    showAlertError()
                }
            }
        }
    }

    private fun showAlertError() {
        val d = showAlert("Error has occured. try again later","")
        // Dismissing also finishes the activity, so every error path leaves this screen.
        d.setOnClickListener({
            d.dismiss()
            finish()
        },null)

    }
    private fun setupWeb() {
        // With a WebViewClient set, link navigation stays inside this WebView instead of opening
        // another app.
        wv.webViewClient = MyWebViewClient()
        wv.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        wv.isScrollbarFadingEnabled = false
        wv.setInitialScale(1)

        val webSettings = wv.settings
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.loadsImagesAutomatically = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE


        // Relative references in the template resolve against the app's assets through this base
        // URL.
        wv.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "base64", "")


    }

    override fun onResume() {
        super.onResume()
        wv?.reload()
    }


    override fun onBackPressed() {
        // Only a back press removes a cropped picture's file; the error dialog's finish does not.
        if(picture.isCropped) {
            val f = File(picture.path)
            if(f.exists()) {
                f.delete()
            }
        }
        super.onBackPressed()
    }

    /**
     * Declares no overrides, so it keeps the default WebViewClient behaviour.
     */
    private class MyWebViewClient : WebViewClient()
}
