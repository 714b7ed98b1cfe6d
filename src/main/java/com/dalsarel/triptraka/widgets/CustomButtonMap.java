/*
 * Map button with an optional icon and a label, both set from XML attributes through the
 * CustomButtonWithIcon styleable. Without attributes nothing is styled, and setData can later swap
 * the icon from a CustomIcon.
 */
package com.dalsarel.triptraka.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.models.CustomIcon;

public class CustomButtonMap extends RelativeLayout {
    private Context context;
    private TextView txtLabel;
    private ImageView imgIcon;

    /**
     * Icon resource id from XML. It is 0 when the attribute is absent or no attributes were given.
     */
    int imageSrc;

    public CustomButtonMap(Context context) {
        super(context);
        init(context, null);
    }

    public CustomButtonMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomButtonMap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflate(getContext(), R.layout.view_btn_map, this);
        imgIcon = findViewById(R.id.img_btn_icon);
        txtLabel = findViewById(R.id.txt_label);

        if (attrs != null) {
            // Obtain a typed array of attributes
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomButtonWithIcon);

            // Extract custom attributes into member variables
            imageSrc = typedArray.getResourceId(0, 0);
            // Indexes 0, 1 and 2 are image, label and text size in that styleable. The size
            // default of 14 is in pixels and is applied as pixels.
            String label = typedArray.getString(1);
            float textSize = typedArray.getDimensionPixelSize(2, 14);
            typedArray.recycle();

            // Set values to the widget views
            if (imageSrc != 0) {
                imgIcon.setImageResource(imageSrc);
            } else {
                // A missing icon is removed from the layout rather than left as an empty slot.
                imgIcon.setVisibility(GONE);
            }
            txtLabel.setText(label);
            txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * Only the image changes and visibility is left alone, so an icon hidden in init stays hidden.
     */
    public void setData(CustomIcon customIcon) {
        imgIcon.setImageResource(customIcon.getIcon());
    }
}
