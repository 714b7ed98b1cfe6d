/*
 * Round icon button with an uppercase caption and a separate day-count text. It can be styled
 * three ways: from XML attributes at inflation, from a CustomIcon through setData, or as a
 * countdown through setDays. setData also keeps the icon's action id, so a click handler can read
 * it back with getActionKey.
 */
package com.dalsarel.triptraka.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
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

public class CustomButtonWithLabel extends RelativeLayout {
    private Context context;
    private TextView txtLabel;
    private TextView txtDays;
    private ImageView imgIcon;
    /**
     * Action id copied from the last CustomIcon given to setData; it is null until then.
     */
    private String actionKey;

    public CustomButtonWithLabel(Context context) {
        super(context);
        init(context, null);
    }

    public CustomButtonWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomButtonWithLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomButtonWithLabel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflate(getContext(), R.layout.view_btn_label, this);
        txtLabel = findViewById(R.id.txt_icon);
        imgIcon = findViewById(R.id.img_btn_icon);
        txtDays = findViewById(R.id.txt_days_count);

        if (attrs != null) {
            // Obtain a typed array of attributes
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomButtonWithIcon);

            // Extract custom attributes into member variables
            int imageSrc = typedArray.getResourceId(0, 0);
            String label = typedArray.getString(1);
            float textSize = typedArray.getDimensionPixelSize(2, 14);
            int contentColor = typedArray.getColor(3, ContextCompat.getColor(context, R.color.colorTextDark));
            typedArray.recycle();

            // Set values to the widget views
            if (imageSrc != 0) {
                imgIcon.setImageResource(imageSrc);
            } else {
                imgIcon.setVisibility(GONE);
            }
            // The caption is always shown in upper case, here and in setData.
            txtLabel.setText(label.toUpperCase());
            txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            txtLabel.setTextColor(contentColor);
            imgIcon.setColorFilter(contentColor);
        }
    }

    /**
     * The CustomIcon color is a color resource id. It is resolved once for the caption and again
     * for the icon's background tint. The color filter set on the icon in init is left unchanged.
     */
    public void setData(CustomIcon customIcon) {
        txtLabel.setText(customIcon.getLabel().toUpperCase());
        actionKey = customIcon.getActionId();
        txtLabel.setTextColor(ContextCompat.getColor(context, customIcon.getColor()));
        imgIcon.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, customIcon.getColor())));
        imgIcon.setImageResource(customIcon.getIcon());
    }

    /**
     * Turns the button into a countdown: the icon image is cleared, the count goes into the day
     * text, the background tint turns dark grey and the caption comes from a format resource. For
     * example, dayCount 5 shows 5 and formats the caption with 5. The action key is not touched.
     */
    public void setDays(int dayCount) {
        imgIcon.setImageResource(0);
        txtDays.setText(String.format("%d", dayCount));
        imgIcon.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.darker_gray)));
        txtLabel.setText(String.format(getContext().getString(R.string.main_daystogo_substitution), dayCount));
    }

    public String getActionKey() {
        return actionKey;
    }
}
