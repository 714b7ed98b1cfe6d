/*
 * One numbered step in a step indicator. setData fixes the step's index, text and icon, and
 * changeStatus then restyles the step against the current position. setData must therefore run
 * first, or the index stays 0. Every constructor ignores the attributes and only inflates the
 * layout and looks up its views.
 */
package com.dalsarel.triptraka.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.dalsarel.triptraka.R;

public class CustomAccountSteps extends RelativeLayout {
    private Context context;
    private TextView txtLabel;
    private TextView txtCount;
    private ImageView imgIcon;

    private ViewGroup vgIcon;
    /**
     * Zero-based position of this step, shown to the user as index + 1.
     */
    private int index;

    private boolean isChecked;

    public CustomAccountSteps(Context context) {
        super(context);
        init(context);
    }

    public CustomAccountSteps(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomAccountSteps(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomAccountSteps(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        inflate(getContext(), R.layout.view_account_steps, this);
        txtLabel = findViewById(R.id.txt_description);
        txtCount = findViewById(R.id.txt_count);
        imgIcon = findViewById(R.id.img_icon);
        vgIcon = findViewById(R.id.layout_icon);
    }

    public void setData(int index, String descriptionText, int imageId) {
        this.index = index;
        txtLabel.setText(descriptionText);
        // The zero-based index is shown one-based: index 0 displays 1 and index 3 displays 4.
        txtCount.setText(String.format("%d", index + 1));
        imgIcon.setImageResource(imageId);
    }

    /**
     * There are three cases. A step before position is done and shows its icon inside a light blue
     * stroke. The step at position is current and shows its number in white on a filled circle,
     * with a primary label. A later step keeps the grey stroke and dark text set below. For
     * example, with position 2, steps 0 and 1 are done, step 2 is current and step 3 is pending.
     */
    public void changeStatus(int position) {
        int color = R.color.colorTextDark;
        int textColor = R.color.colorTextDark;
        int drawable = R.drawable.shape_circular_stroke_grey;

        // Earlier steps show the icon; the current and later steps show the count.
        imgIcon.setVisibility(index < position ? VISIBLE : View.GONE);
        txtCount.setVisibility(index < position ? View.GONE : VISIBLE);
        if (index < position) {
            drawable = R.drawable.shape_circular_stroke_light_blue;
            color = R.color.colorLightPrimary;
            textColor = R.color.colorTextDark;
        } else if (index == position) {
            color = R.color.colorPrimary;
            textColor = android.R.color.white;
            drawable = R.drawable.shape_circular;
        }

        txtLabel.setTextColor(ContextCompat.getColor(context, color));
        vgIcon.setBackground(context.getDrawable(drawable));
        txtCount.setTextColor(ContextCompat.getColor(context, textColor));
    }
}
