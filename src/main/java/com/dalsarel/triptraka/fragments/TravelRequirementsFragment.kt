/*
 * Shows a web page whose address is given to newInstance. The URL is logged and kept in the
 * arguments, and onCreate reads it back. onCreateView then inflates a WebView and clears its
 * cache, after which setupWeb wipes stored web data and cookies, turns on JavaScript and DOM
 * storage, and loads the page.
 */
package com.dalsarel.triptraka.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.Log

class TravelRequirementsFragment : Fragment() {

    companion object {
        fun newInstance(url: String) : TravelRequirementsFragment {
            val f =
                TravelRequirementsFragment()
            val args = Bundle()
            args.putString("url", url)
            f.arguments = args
            Log.d(MainApplication.appContext(), "TRAVELURL", url)
            return f
        }
    }

    private lateinit var mainView : View
    private lateinit var webUrl : String
    private lateinit var wv : WebView

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without newInstance's url argument.
        arguments!!.getString("url")!!.let {
            webUrl = it
        }
    }

    // Clears stored web data and cookies before loading the page
    private fun setupWeb() {
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        wv.webViewClient = WebViewClient()
        val wvSettings = wv.settings
        wvSettings.javaScriptEnabled = true
        wvSettings.javaScriptCanOpenWindowsAutomatically = true
        wvSettings.domStorageEnabled = true
        wv.loadUrl(webUrl)
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = inflater.inflate(R.layout.content_webview, container, false)

        wv = mainView.findViewById(R.id.webview)
        // Clearing the cache before setupWeb means the page and its assets are fetched afresh.
        wv.clearCache(true)

        setupWeb()

        return mainView
    }

}
