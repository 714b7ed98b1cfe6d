/*
 * Button with an icon and a label whose look comes from XML attributes: image, label, pixel text
 * size, and one content color that tints both text and icon. setEnable later switches the enabled
 * state and recolors both parts, and setData swaps the icon.
 */
package com.dalsarel.triptraka.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.models.CustomIcon;

public class CustomButtonWithIcon extends RelativeLayout {
    private Context context;
    private TextView txtLabel;
    private ImageView imgIcon;

    int imageSrc;

    public CustomButtonWithIcon(Context context) {
        super(context);
        init(context, null);
    }

    public CustomButtonWithIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomButtonWithIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomButtonWithIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflate(getContext(), R.layout.view_btn_label_icon, this);
        imgIcon = findViewById(R.id.img_btn_icon);
        txtLabel = findViewById(R.id.txt_label);

        if (attrs != null) {
            // Obtain a typed array of attributes
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomButtonWithIcon);

            // Extract custom attributes into member variables
            imageSrc = typedArray.getResourceId(0, 0);
            String label = typedArray.getString(1);
            float textSize = typedArray.getDimensionPixelSize(2, 14);
            // Index 3 is the content color, defaulting to colorTextDark. It is applied to the
            // label text and as a color filter on the icon, so both share one tint.
            int contentColor = typedArray.getColor(3, ContextCompat.getColor(context, R.color.colorTextDark));

            // Set values to the widget views
            if (imageSrc != 0) {
                imgIcon.setImageResource(imageSrc);
            } else {
                // With no image the icon is removed from the layout, though it still receives the
                // color filter below.
                imgIcon.setVisibility(GONE);
            }
            txtLabel.setText(label);
            txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            txtLabel.setTextColor(contentColor);
            imgIcon.setColorFilter(contentColor);
            typedArray.recycle();
        }
    }

    /**
     * The view's enabled state changes first, then the icon filter and label color follow it. This
     * overrides the XML content color: enabled uses colorPrimary and disabled uses colorLightGrey,
     * so re-enabling does not bring back a custom color from attributes.
     */
    public void setEnable(Boolean isEnabled){
        setEnabled(isEnabled);

        int color = isEnabled ? R.color.colorPrimary : R.color.colorLightGrey;

        imgIcon.setColorFilter(ContextCompat.getColor(context, color));
        txtLabel.setTextColor(ContextCompat.getColor(context, color));

    }

    /**
     * Only the icon image changes; the ImageView keeps its current color filter and applies it to
     * the new image.
     */
    public void setData(CustomIcon customIcon) {
        imgIcon.setImageResource(customIcon.getIcon());
    }
}
