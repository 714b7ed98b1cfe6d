/*
 * Turns this RelativeLayout into a button whose label can be swapped for a circular progress
 * indicator, with both child views inflated from a layout. setButton picks the dark or light look
 * and stores the label. showLoading then switches between the spinner and that stored label, so
 * setButton has to run before showLoading.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalsarel.triptraka.R

class CustomButtonLoading : RelativeLayout {
    private var txtLabel: TextView? = null
    private var progressBar: ProgressBar? = null
    /**
     * Holds the last value passed to showLoading; setting it directly changes nothing on screen.
     */
    var isLoading: Boolean = false
    /**
     * Label kept by setButton so that showLoading(false) can put it back after blanking the text.
     */
    private var text: String? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    /**
     * Every constructor ends here, so the label and spinner are looked up as soon as the view is
     * built; each lookup stays null if the layout lacks that id.
     */
    private fun init(context: Context) {
        inflate(getContext(), R.layout.view_btn_loading, this)
        txtLabel = findViewById(R.id.txt_label)
        progressBar = findViewById(R.id.progress_circular)
    }

    fun setButton(isDark: Boolean, text: String?) {
        this.text = text
        var btnBackground: Int
        var colorText: Int
        // The spinner starts hidden, so each call to setButton also leaves the loading state.
        progressBar!!.visibility = View.GONE
        if (isDark){
          btnBackground = R.drawable.btn_sel_corner_dark
          colorText = android.R.color.white
        } else {
          btnBackground = R.drawable.btn_sel_light
          colorText = R.color.colorTextDark
        }
        txtLabel!!.text = text
        txtLabel!!.setTextColor(ContextCompat.getColor(context!!, colorText))
        background = resources.getDrawable(btnBackground)
        // The spinner gets the same color as the text, white on dark or the dark text color on
        // light, so it matches either look.
        progressBar!!.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, colorText))
    }

    fun showLoading(isShow: Boolean) {
      isLoading = isShow
      var toText: String
      var toVisibility: Int
      toVisibility = if (isShow) View.VISIBLE else View.GONE
      // While loading, the label is blanked; on hide, the stored text returns, and the non-null
      // assertion throws if setButton was never called.
      toText = if (isShow) "" else text!!
      progressBar!!.visibility = toVisibility
      txtLabel!!.text = toText
    }
}
