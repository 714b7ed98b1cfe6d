/*
 * Shows the bundled third-party licence HTML in a WebView. iniData sets back navigation and the
 * title and stores the "url" extra. iniViews finds the WebView, and setUI calls setupWeb, which
 * installs the clients, enables JavaScript and then calls loadData. loadData reads the asset on a
 * background coroutine, then hides the loading indicator and loads the HTML string on the UI
 * thread. The inner chrome client shows web content's fullscreen custom view over the window's
 * decor view. It saves the system UI flags and orientation when the view is shown and restores
 * them when it is hidden.
 */
package com.dalsarel.triptraka.activities

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class BrLicensesWebView : BrBaseActivity() {

    private lateinit var wv: WebView
    private var licenses: String = ""
    private var firstLoad = false


    private var urlPath: String? = null



    override fun iniData() {
        super.iniData()
        hasBack = true
        pageTitle = "Third Party Software Licenses"

        urlPath = intent.getStringExtra("url")
    }

    override fun contentLayoutResource(): Int = R.layout.content_webview

    override fun iniViews() {
        super.iniViews()
        wv = findViewById(R.id.webview)
    }

    override fun setUI() {
        super.setUI()

        // wv is lateinit, so this depends on iniViews having run first; reading it earlier throws
        // UninitializedPropertyAccessException.
        setupWeb()
    }

    fun loadData() {

        showLoadingMain(true)

        // The asset is read in the coroutine, and the WebView and loading indicator are only
        // touched inside runOnUiThread, since views must be changed on the main thread.
        GlobalScope.launch {

            val inputStream = assets.open("Android Licenses.html")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            // Kotlin's String(ByteArray) decodes as UTF-8, which matches the charset passed to
            // loadData.
            licenses = String(buffer)

            runOnUiThread {
                showLoadingMain(false)
                wv.loadData(licenses, "text/html; charset=utf-8", "UTF-8")

            }
        }

    }

    private fun setupWeb() {

        wv.webChromeClient = MyChrome()
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        wv.webViewClient = WebViewClient()

        wv.settings.javaScriptEnabled = true
        wv.settings.javaScriptCanOpenWindowsAutomatically = true

        loadData()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the first, and re-renders whatever the WebView currently
        // holds.
        wv.reload()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    private inner class MyChrome : WebChromeClient() {
        private var mCustomView: View? = null
        private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
        protected var mFullscreenContainer: FrameLayout? = null
        private var mOriginalOrientation = 0
        private var mOriginalSystemUiVisibility = 0

        override fun getDefaultVideoPoster(): Bitmap? {
            // A poster bitmap is returned only while a custom view is shown; otherwise null lets
            // the WebView use its default.
            return if (mCustomView == null) {
                null
            } else BitmapFactory.decodeResource(
                this@BrLicensesWebView.applicationContext.resources,
                2130837573
            )
        }

        override fun onHideCustomView() {
            (this@BrLicensesWebView.window.decorView as FrameLayout).removeView(this.mCustomView)
            this.mCustomView = null
            this@BrLicensesWebView.window.decorView.systemUiVisibility =
                this.mOriginalSystemUiVisibility
            this@BrLicensesWebView.requestedOrientation = this.mOriginalOrientation
            this.mCustomViewCallback!!.onCustomViewHidden()
            this.mCustomViewCallback = null
        }

        override fun onShowCustomView(
            paramView: View,
            paramCustomViewCallback: WebChromeClient.CustomViewCallback
        ) {
            // A second show request while one view is displayed hides the current view and
            // returns, without showing the new one.
            if (this.mCustomView != null) {
                onHideCustomView()
                return
            }
            this.mCustomView = paramView
            this.mOriginalSystemUiVisibility =
                this@BrLicensesWebView.window.decorView.systemUiVisibility

            this.mOriginalOrientation = this@BrLicensesWebView.requestedOrientation

            this.mCustomViewCallback = paramCustomViewCallback;
            (this@BrLicensesWebView.window.decorView as FrameLayout).addView(
                this.mCustomView,
                FrameLayout.LayoutParams(-1, -1)
            )
            // The layout flags lay content out as if the bars were hidden. Adding IMMERSIVE,
            // FULLSCREEN and HIDE_NAVIGATION then hides the status and navigation bars so the view
            // fills the screen.
            @SuppressLint("InlinedApi") val u =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            this@BrLicensesWebView.window.decorView.systemUiVisibility = u or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }


    }

}
