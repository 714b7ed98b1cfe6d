/*
 * Shows travel requirement web pages, with up to two tabs whose labels and URLs come from intent
 * extras. The page first opens on the cruise URL if present, otherwise the region URL. Choosing a
 * tab picks a URL by comparing the tab's label, wipes the WebView cache, web storage and cookies,
 * then loads that URL 100 ms later. The loading overlay is shown before each load and hidden in
 * onPageFinished. MyChrome handles fullscreen video by attaching the page's custom view to the
 * window decor and restoring the earlier UI state when it is hidden.
 */
package com.dalsarel.triptraka.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.google.android.material.tabs.TabLayout

open class TravelRequirementsPage : BrBaseActivity() {
    /**
     * These four extras are read in iniData. A URL is picked by tab label, so a tab whose text
     * equals cruiseTab loads cruiseUrl and any other tab loads regionUrl.
     */
    private var cruiseUrl: String? = null
    private var regionUrl: String? = null
    private var cruiseTab: String? = null
    private var regionTab: String? = null

    private lateinit var tabLayout: TabLayout
    private lateinit var webView: WebView
    private var urlPath: String? = null
    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Travel Requirements")

        setPageTitle("Travel Requirements")
        setHasBack(true)
        hasNotification = false

        cruiseUrl = intent.getStringExtra("cruiseurl")
        regionUrl = intent.getStringExtra("regionurl")
        cruiseTab = intent.getStringExtra("cruisetab")
        regionTab = intent.getStringExtra("regiontab")
    }

    override fun iniViews() {
        super.iniViews()
        tabLayout = findViewById(R.id.tabLayout)
        webView = findViewById(R.id.webview)

        //check tab has value
        if (cruiseTab != null) {
            // A tab is only added for a label that is present, so the layout can end up with zero,
            // one or two tabs.
            tabLayout.addTab(tabLayout.newTab().setText(cruiseTab!!))
        }
        if (regionTab != null) {
            tabLayout.addTab(tabLayout.newTab().setText(regionTab!!))
        }

        // When both URLs are given, the cruise URL wins. This matches the cruise tab, which is
        // added first.
        if (cruiseUrl != null) {
            urlPath = cruiseUrl
        } else if (regionUrl != null){
            urlPath = regionUrl
        }

        setupWeb()
    }

    override fun setUI() {
        super.setUI()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                // If both labels are the same text, every tab resolves to cruiseUrl.
                urlPath = if (tab.text == cruiseTab) {
                    cruiseUrl
                } else {
                    regionUrl
                }

                showLoadingMain(true)
                //clear cache
                webView.clearCache(true)
                //clear web storage
                WebStorage.getInstance().deleteAllData()
                //clear cookie
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()


                // The load is posted to the main looper 100 ms later, after the clearing calls
                // above have returned.
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    webView.loadUrl(urlPath!!)
                }, 100)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    open fun initFrqagmentData(){

    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_travelrequirements
    }

    private fun setupWeb() {
        webView.webChromeClient = MyChrome()
        webView.webViewClient = object : WebViewClient() {
            // Hides the overlay that was shown before each loadUrl, both in setupWeb and on tab
            // selection.
            override fun onPageFinished(view: WebView, url: String) {
                showLoadingMain(false)
            }
        }
        val webViewSettings = webView.settings
        // Scripts, script-opened windows and DOM storage are enabled for the loaded pages.
        webViewSettings.javaScriptEnabled = true
        webViewSettings.javaScriptCanOpenWindowsAutomatically = true
        webViewSettings.domStorageEnabled = true

        //load
        showLoadingMain(true)
        webView.loadUrl(urlPath!!)
    }

    private inner class MyChrome : WebChromeClient() {
        private var mCustomView: View? = null
        private var mCustomViewCallback: CustomViewCallback? = null
        protected var mFullscreenContainer: FrameLayout? = null
        private var mOriginalOrientation = 0
        private var mOriginalSystemUiVisibility = 0
        /**
         * Returns null while no fullscreen view is shown. Otherwise it returns a bitmap decoded
         * from an app resource.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            return if (mCustomView == null) {
                null
            } else BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573)
        }
        /**
         * Undoes onShowCustomView: it removes the view, restores the saved system UI visibility
         * and orientation, and tells the WebView through the stored callback. It relies on that
         * callback having been stored by a prior show.
         */
        override fun onHideCustomView() {
            (window.decorView as FrameLayout).removeView(mCustomView)
            mCustomView = null
            window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
            requestedOrientation = mOriginalOrientation
            mCustomViewCallback!!.onCustomViewHidden()
            mCustomViewCallback = null
        }

        override fun onShowCustomView(paramView: View, paramCustomViewCallback: CustomViewCallback) {
            // A second show request while a view is already displayed hides the current one and
            // does not show the new one.
            if (mCustomView != null) {
                onHideCustomView()
                return
            }
            mCustomView = paramView
            // The current state is saved before it is changed, so onHideCustomView can put it
            // back.
            mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
            mOriginalOrientation = requestedOrientation
            mCustomViewCallback = paramCustomViewCallback
            (window.decorView as FrameLayout).addView(mCustomView, FrameLayout.LayoutParams(-1, -1))
            window.decorView.systemUiVisibility = 3846
        }
    }


}
