/*
 * Menu row that inflates its layout into itself and styles the label from XML attributes. Every
 * constructor routes through init. The one without an AttributeSet skips styling, so the label
 * keeps whatever the layout defines.
 */
package com.dalsarel.triptraka.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.dalsarel.triptraka.R;

public class BrMenuItem extends RelativeLayout {
    private Context context;
    private TextView txtLabel;

    public BrMenuItem(Context context) {
        super(context);
        init(context, null);
    }

    public BrMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BrMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BrMenuItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Inflating with this view as root attaches the layout's views, which must happen before
     * findViewById can find the label.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflate(getContext(), R.layout.view_menu_item, this);

        txtLabel = findViewById(R.id.txt_label);

        if (attrs != null) {
            // Obtain a typed array of attributes
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BrMenuItem);

            // Extract custom attributes into member variables
            String label = typedArray.getString(0);
            // Styleable indexes follow the attribute order declared for BrMenuItem. The default of
            // 14 is in pixels and is applied as pixels below, so a missing size gives 14px, not
            // 14sp.
            float textSize = typedArray.getDimensionPixelSize(2, 14);
            int textColor = typedArray.getColor(1, ContextCompat.getColor(context, R.color.colorPrimary));
            // The values are already copied out of the array, so it can be returned to the pool
            // before they are applied.
            typedArray.recycle();

            // Set values to the widget views
            txtLabel.setText(label);
            txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            txtLabel.setTextColor(textColor);
        }
    }
}
