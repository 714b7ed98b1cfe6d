/*
 * Compound row that inflates an icon, value and label layout into itself and fills the icon and
 * label from XML attributes. setText then shows or hides the whole row depending on whether the
 * value is empty.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dalsarel.triptraka.R

class BrExcursionDetail : LinearLayout {
    private lateinit var imgIcon: ImageView
    private lateinit var txtValue: TextView
    private lateinit var txtLabel: TextView
    /**
     * Resource id of the icon. It stays 0 when no icon attribute is given or when the view is
     * built without attributes.
     */
    internal var imageSrc: Int = 0

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    /**
     * Each constructor runs this, so the lateinit views are bound before setText writes to
     * txtValue.
     */
    fun init(attrs: AttributeSet?) {
        View.inflate(context, R.layout.view_excursion_details, this)
        imgIcon = findViewById(R.id.img_icon)
        txtValue = findViewById(R.id.txt_value)
        txtLabel = findViewById(R.id.txt_label)

        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BrExcursionDetail)

            // Styleable index 0: icon drawable, index 1: label text
            imageSrc = typedArray.getResourceId(0, 0)
            val label: String? = typedArray.getString(1)
            // Both values are read before recycle, because the typed array must not be used
            // afterwards.
            typedArray.recycle()

            txtLabel.text = label
            // An id of 0 leaves the icon without an image.
            imgIcon.setImageResource(imageSrc)
        }
    }

    fun setText(value: String?) {
        // A null or empty value sets the row to GONE so it takes no space, and the earlier value
        // text is kept.
        if (value.isNullOrEmpty()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            txtValue.text = value
        }
    }
}
