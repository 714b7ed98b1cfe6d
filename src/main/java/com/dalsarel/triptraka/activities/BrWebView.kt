/*
 * Hosts a full-screen in-app browser for the address passed in the launching intent's "url" extra.
 * The base activity's setup hooks run in order: iniData reads the address, iniViews finds the
 * WebView, and setUI configures it and starts loading. The inner chrome client lets web video go
 * full screen by placing the player's view over the window's decor view. It saves the window's UI
 * flags and orientation while the video is shown and puts them back when it is hidden.
 */
package com.dalsarel.triptraka.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.Log

@Suppress("DEPRECATION")
open class BrWebView : BrBaseActivity() {
    private var wv: WebView? = null

    private var firstLoad = false
    private var urlPath: String? = null

    override fun iniData() {
        super.iniData()

        this.setHasBack(true)
        // Must be present, because setupWeb force-unwraps it and throws if the extra is missing.
        this.urlPath = intent.getStringExtra("url")

        Log.d(this, "TEST", this.urlPath)
    }

    override fun iniViews() {
        super.iniViews()

        this.wv = findViewById(R.id.webview)
    }

    override fun setUI() {
        super.setUI()

        this.setupWeb()
    }

    private fun setupWeb() {
        // Web storage and all cookies are cleared before each setup, so the page never sees
        // session state from an earlier visit.
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()

        wv!!.webViewClient = WebViewClient()
        wv!!.webChromeClient = MyChrome()

        val webSettings = wv!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true

        // Loading starts only after the clients and settings above are set, so the first page
        // already runs with JavaScript and DOM storage enabled.
        wv!!.loadUrl(urlPath!!)
    }

    override fun onResume() {
        super.onResume()

        // Reloads the page every time the activity comes back to the foreground.
        this.wv!!.reload()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun contentLayoutResource(): Int = R.layout.content_webview

    private inner class MyChrome : WebChromeClient() {
        private var mCustomView: View? = null
        private var mCustomViewCallback: CustomViewCallback? = null
        protected var mFullscreenContainer: FrameLayout? = null
        private var mOriginalOrientation: Int = 0
        private var mOriginalSystemUiVisibility: Int = 0

        override fun getDefaultVideoPoster(): Bitmap? {
            // A poster is returned only while a full-screen view is showing; otherwise it is null.
            return if (mCustomView == null) {
                null
            } else BitmapFactory.decodeResource(applicationContext.resources, 2130837573)
        }

        override fun onHideCustomView() {
            (window.decorView as FrameLayout).removeView(this.mCustomView)
            this.mCustomView = null
            window.decorView.systemUiVisibility = this.mOriginalSystemUiVisibility
            requestedOrientation = this.mOriginalOrientation
            this.mCustomViewCallback!!.onCustomViewHidden()
            this.mCustomViewCallback = null
        }

        override fun onShowCustomView(paramView: View, paramCustomViewCallback: CustomViewCallback) {
            // A second show request made while a view is already up hides the current view and
            // does not show the new one.
            if (this.mCustomView != null) {
                onHideCustomView()
                return
            }
            this.mCustomView = paramView
            this.mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
            this.mOriginalOrientation = requestedOrientation
            this.mCustomViewCallback = paramCustomViewCallback
            (window.decorView as FrameLayout).addView(this.mCustomView, FrameLayout.LayoutParams(-1, -1))
            window.decorView.systemUiVisibility = 3846
        }
    }
}
