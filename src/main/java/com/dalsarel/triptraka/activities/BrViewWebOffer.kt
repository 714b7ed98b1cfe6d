/*
 * Shows an offer web page in a WebView and lets the page's JavaScript drive the loading overlay
 * and the result alerts. iniData builds the URL from intent extras and looks up the matching
 * Offer. iniViews shows the loading overlay, and setUI wires up the clients and the JSInterface
 * bridge before loading the URL. The overlay is hidden when page progress reaches 100 or when the
 * page reports success or failure. MyChrome handles fullscreen content by attaching the custom
 * view to the window's decor view, then restoring the saved orientation and system UI flags when
 * it exits.
 */
package com.dalsarel.triptraka.activities

import android.content.Context
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.Offer
import org.jetbrains.anko.runOnUiThread

open class BrViewWebOffer : BrBaseActivity() {
    private var wv: WebView? = null
    private var urlPath: String? = null
    private var offerId: String? = null
    private var tripId: String? = null
    private var offer: Offer? = null
    private var firstLoad: Boolean = false

    override fun iniData() {
        super.iniData()
        setHasBack(true)
        urlPath = intent.getStringExtra("url")
        offerId = intent.getStringExtra("offer_id")
        tripId = intent.getStringExtra("trip_id")

        val repository = BrTripRepository(this)
        // The offer_id and trip_id extras are required, and both are asserted non-null for the
        // repository lookup.
        offer = repository.findOffer(offerId!!, tripId!!)

        // The URL carries a [@Platform] placeholder that is filled with android before loading. A
        // missing url extra throws here.
        urlPath = urlPath!!.replace("[@Platform]","android")
        Log.d(this, "URLPATH", urlPath)
    }

    override fun iniViews() {
        super.iniViews()
        wv = findViewById(R.id.webview)
        showLoadingMain(true)
    }

    override fun setUI() {
        super.setUI()
        setupWeb()
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_webview_offer
    }

    private fun setupWeb() {
        val jsi = JavaScriptInterface(this)

        wv!!.webChromeClient = MyChrome()
        wv!!.webViewClient = MyWebViewClient()

        val settings = wv!!.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true

        // Page scripts reach the bridge methods through the JSInterface object, for example by
        // calling JSInterface.showLoading().
        wv!!.addJavascriptInterface(jsi, "JSInterface")
        wv!!.loadUrl(urlPath!!)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the page every time the activity comes back to the foreground.
        wv!!.reload()
    }

    /**
     * The WebView calls these bridge methods on a background thread, so each one posts its UI work
     * to the main thread.
     */
    inner class JavaScriptInterface(var mContext: Context) {

        @JavascriptInterface
        fun showLoading() {
            Log.d(mContext, "LOADING", "SHOWLOADINGG")

            mContext.runOnUiThread {
                showLoadingMain(true)
            }
        }

        @JavascriptInterface
        fun savedSuccess(message: String) {
            mContext.runOnUiThread {
                showLoadingMain(false)

                // The listener passed first finishes the activity, so going through the success
                // alert leaves the offer page.
                showAlert("Success!", message).setOnClickListener(View.OnClickListener { v ->
                    finish()
                }, null)
            }
        }

        @JavascriptInterface
        fun showAlert(message: String) {
            mContext.runOnUiThread {
                showLoadingMain(false)
                // Inside the bridge, this two-argument call resolves to the activity's showAlert
                // and not to the one-argument bridge method.
                showAlert("Submission Failed", message)
            }
        }
    }

    private inner class MyWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }
    }

    private inner class MyChrome : WebChromeClient() {
        private var mCustomView: View? = null
        private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
        protected var mFullscreenContainer: FrameLayout? = null
        private var mOriginalOrientation: Int = 0
        private var mOriginalSystemUiVisibility: Int = 0

        override fun onProgressChanged(view: WebView?, newProgress: Int) {

            // Only full progress hides the overlay, and partial updates leave it showing.
            if (newProgress == 100) {

                showLoadingMain(false)
            }
            super.onProgressChanged(view, newProgress)
        }

        /**
         * Undoes onShowCustomView by removing the view, restoring the saved flags and orientation,
         * and then telling the WebView through the stored callback.
         */
        override fun onHideCustomView() {
            (window.decorView as FrameLayout).removeView(this.mCustomView)
            this.mCustomView = null
            window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
            requestedOrientation = this.mOriginalOrientation
            this.mCustomViewCallback!!.onCustomViewHidden()
            this.mCustomViewCallback = null
        }

        override fun onShowCustomView(paramView: View, paramCustomViewCallback: WebChromeClient.CustomViewCallback) {
            // A second show request while a custom view is active closes the current view and does
            // not replace it.
            if (this.mCustomView != null) {
                onHideCustomView()
                return
            }
            this.mCustomView = paramView
            // The current flags and orientation are saved so that onHideCustomView can restore
            // them.
            this.mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
            this.mOriginalOrientation = requestedOrientation
            this.mCustomViewCallback = paramCustomViewCallback
            (window.decorView as FrameLayout).addView(this.mCustomView, FrameLayout.LayoutParams(-1, -1))
            window.decorView.systemUiVisibility = 3846
        }
    }
}
