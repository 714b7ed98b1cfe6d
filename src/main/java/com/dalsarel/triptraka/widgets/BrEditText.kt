/*
 * Edit text whose constructors install a focus listener that hides the soft keyboard through
 * Utils.hideKeyboard when it loses focus.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

import androidx.appcompat.widget.AppCompatEditText

import com.dalsarel.triptraka.helpers.Utils

class BrEditText : AppCompatEditText {
    constructor(context: Context) : super(context) {
        setFocusListener()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setFocusListener()
    }

    fun setFocusListener() {
        // This replaces any focus listener set earlier, and a listener set later replaces this
        // one.
        setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                if (view !is EditText) return@setOnFocusChangeListener

                Utils.hideKeyboard(view)
            }
        }
    }
}
