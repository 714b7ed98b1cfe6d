/*
 * Thumbnail tile for one point of interest. It shows the point's readable date and image and
 * forwards clicks to a listener given with the data. The POI is kept so a click handler can get it
 * back with getFeature.
 */
package com.dalsarel.triptraka.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.helpers.GlideApp;
import com.dalsarel.triptraka.helpers.GlideHelper;
import com.dalsarel.triptraka.models.POI;

public class CustomFeatureView extends RelativeLayout {
    private Context context;
    private ImageView imgFeature;
    private TextView txtDate;
    private POI poi;

    public CustomFeatureView(Context context) {
        super(context);
        init(context);
    }

    public CustomFeatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        inflate(getContext(), R.layout.view_feature_photo, this);
        imgFeature = findViewById(R.id.img_feature);
        txtDate = findViewById(R.id.txt_date);
    }

    public void setData(POI poi, View.OnClickListener onClickListener) {
        this.poi = poi;
        String readableDate = poi.getReadableDate();
        txtDate.setText(readableDate);

        // A thumbnail that is non-null but empty still wins over the full image URL, and it leads
        // to the placeholder below.
        String imageUrl = poi.getThumbnail() != null ? poi.getThumbnail() : poi.getImageUrl();
        if (imageUrl == null || imageUrl.isEmpty()) {
            imgFeature.setImageResource(R.drawable.ic_no_image_thumb);
        } else {
            GlideHelper glideUrl = new GlideHelper(context);
            // Glide loads the URL built by GlideHelper asynchronously and shows the same
            // placeholder if loading fails.
            GlideApp.with(context)
                    .load(glideUrl.getGlideUrl(imageUrl))
                    .error(R.drawable.ic_no_image_thumb)
                    .into(imgFeature);
        }

        this.setOnClickListener(onClickListener);
    }

    public POI getFeature() {
        return poi;
    }
}
