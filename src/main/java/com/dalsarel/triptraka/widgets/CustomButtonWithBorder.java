/*
 * Icon-only button inside a bordered layout. Its image comes from the first attribute of the
 * CustomButtonWithBorder styleable, or later from a CustomIcon. Every constructor funnels into
 * init, which inflates the layout before the image view is looked up.
 */
package com.dalsarel.triptraka.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.models.CustomIcon;

public class CustomButtonWithBorder extends RelativeLayout {
    private Context context;
    private ImageView imgIcon;

    /**
     * Icon resource id read from XML; it stays 0 without attributes.
     */
    int imageSrc;

    public CustomButtonWithBorder(Context context) {
        super(context);
        init(context, null);
    }

    public CustomButtonWithBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomButtonWithBorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomButtonWithBorder(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflate(getContext(), R.layout.view_btn_border, this);
        imgIcon = findViewById(R.id.img_btn_icon);

        // When the attribute is missing, imageSrc is 0 and is still passed to setImageResource.
        // That leaves the view with no image rather than hiding it, unlike the map and icon
        // buttons.
        if (attrs != null) {
            // Obtain a typed array of attributes
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomButtonWithBorder);

            // Extract custom attributes into member variables
            imageSrc = typedArray.getResourceId(0, 0);
            typedArray.recycle();

            // Set values to the widget views
            imgIcon.setImageResource(imageSrc);
        }
    }

    /**
     * Replaces the icon with the CustomIcon's resource; the icon's label and color are not used
     * here.
     */
    public void setData(CustomIcon customIcon) {
        imgIcon.setImageResource(customIcon.getIcon());
    }
}
