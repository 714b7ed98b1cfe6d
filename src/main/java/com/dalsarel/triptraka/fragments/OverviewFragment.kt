/*
 * Shows one Overview. newInstance packs it into the fragment arguments, onCreate unpacks it, and
 * onCreateView fills a banner image and an HTML-rendered description from it.
 */
package com.dalsarel.triptraka.fragments

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.models.Overview

@Suppress("NAME_SHADOWING")
class OverviewFragment : Fragment() {

    companion object {
        fun newInstance(overview: Overview) : OverviewFragment{
            val f = OverviewFragment()
            val args = Bundle()
            args.putParcelable("overview", overview)
            f.arguments = args
            return f
        }
    }

    private lateinit var mainView : View
    private lateinit var overview : Overview

    private lateinit var imgOverview : ImageView
    private lateinit var txtOverview : TextView

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must come from newInstance, since a missing bundle or Overview throws here.
        // The framework keeps arguments across re-creation, so the value is still there after a
        // restore.
        arguments!!.getParcelable<Overview>("overview")!!.let {
            overview = it
        }
    }

    @Suppress("DEPRECATION")
    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = inflater.inflate(R.layout.fragment_overview, container, false)

        imgOverview = mainView.findViewById(R.id.img_overview)
        txtOverview = mainView.findViewById(R.id.txt_overview)

        // banner is used as a drawable resource id, so it must name a resource in this app.
        imgOverview.setImageResource(overview.banner)
        // description is parsed as HTML. The single-argument fromHtml is deprecated, which the
        // annotation on this method silences.
        txtOverview.text = Html.fromHtml(overview.description)

        return mainView
    }

}
