/*
 * Pager adapter that turns each ImageSlide into a page holding one ImageView. A remote slide shows
 * a placeholder when it has no URL, and otherwise loads through Glide with a URL built by
 * GlideHelper. A local slide shows its drawable resource when its URL is empty, and otherwise
 * loads the URL string straight into Glide. Each page view is both added to the container and
 * returned as the page key, so isViewFromObject compares by identity and destroyItem casts the key
 * back to a View.
 */
package com.dalsarel.triptraka.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.model.GlideUrl;
import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.helpers.GlideApp;
import com.dalsarel.triptraka.helpers.GlideHelper;
import com.dalsarel.triptraka.models.ImageSlide;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<ImageSlide> imageSlides;

    public ImagePagerAdapter(Context context, ArrayList<ImageSlide> imageSlides) {
        this.context = context;
        this.imageSlides = imageSlides;
    }

    @Override
    public int getCount() {
        return imageSlides.size();
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        return object == view;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated without a parent; the addView call below attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.view_pager_item, null);
        ImageView imageSlide = (ImageView) view.findViewById(R.id.img_slide);

        String remoteUrl = imageSlides.get(position).getRemoteUrl();

        if(imageSlides.get(position).isRemote()) {

            if(remoteUrl == null) {
                imageSlide.setImageResource(R.drawable.ic_no_image_thumb);
            } else {
                GlideHelper glideHelper = new GlideHelper(context);
                GlideUrl glideUrl = glideHelper.getGlideUrl(remoteUrl);
                GlideApp.with(context).load(glideUrl).into(imageSlide);
            }

        } else {

            if(remoteUrl.isEmpty()) {
                int drawableId = imageSlides.get(position).getDrawable();
                imageSlide.setImageDrawable(context.getResources().getDrawable(drawableId));
            } else {
                // Unlike the remote branch, this passes the URL string to Glide directly instead
                // of wrapping it with GlideHelper.
                GlideApp.with(context).load(remoteUrl).into(imageSlide);
            }
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
