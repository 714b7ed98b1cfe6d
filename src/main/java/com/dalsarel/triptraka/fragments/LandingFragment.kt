/*
 * Shows one overview page made of a banner image and an HTML description. newInstance packs the
 * overview and the image mode into the arguments, onCreate unpacks them, and onCreateView applies
 * them to the views, so the fragment has to be created through newInstance.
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

class LandingFragment : Fragment() {
    lateinit var overview: Overview
    private lateinit var mainView: View
    var isImageFull = false
    private lateinit var imgOverview: ImageView
    private lateinit var txtOverview: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments and the overview are both required, so a fragment created without
        // newInstance throws here.
        arguments!!.let {
            overview = it.getParcelable("overview")!!
            isImageFull = it.getBoolean("is_image_full")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        mainView = inflater.inflate(R.layout.fragment_landing, container, false)

        imgOverview = mainView.findViewById(R.id.img_overview)
        txtOverview = mainView.findViewById(R.id.txt_overview)

        // banner is an image resource id, and description is HTML markup that is turned into
        // styled text.
        imgOverview.setImageResource(overview.banner)
        txtOverview.text = Html.fromHtml(overview.description)

        // Full mode crops the image to fill the view, and otherwise the whole image is scaled down
        // to fit inside it.
        if (isImageFull) {
            imgOverview.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            imgOverview.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }

        return mainView
    }

    companion object {
        fun newInstance(overview: Overview, isImageFull: Boolean) =
                LandingFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("overview", overview)
                        putBoolean("is_image_full", isImageFull)
                    }
                }
    }
}
