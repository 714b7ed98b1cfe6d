/*
 * Image button that adds no behavior of its own. Each constructor passes its arguments straight to
 * AppCompatImageButton, so the class can be used as a distinct type in layouts.
 */
package com.dalsarel.triptraka.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class BrImageButton extends AppCompatImageButton {

    public BrImageButton(Context context) {
        super(context);
    }

    public BrImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
