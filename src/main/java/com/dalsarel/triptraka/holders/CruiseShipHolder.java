/*
 * Binds one cruise ship row. The ship's name goes into a text view and its image is fetched
 * through Glide. A click anywhere on the row is passed to a RecyclerItemClickListener with the
 * row's adapter position.
 */
package com.dalsarel.triptraka.holders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.helpers.GlideApp;
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener;
import com.dalsarel.triptraka.models.CruiseShip;

public class CruiseShipHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TextView txtName;
    private ImageView imgLogo;

    public CruiseShipHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        // Find widget by id
        this.txtName = itemView.findViewById(R.id.txt_name);
        this.imgLogo = itemView.findViewById(R.id.img_logo);
    }

    public void setData(CruiseShip cruiseShip) {
        this.txtName.setText(cruiseShip.getName());
        // override(400, 400) makes Glide load the image at 400 by 400 pixels instead of taking the
        // size from the ImageView's measured bounds. A previous request on the same view is
        // replaced, so recycled rows do not show a stale image.
        GlideApp.with(this.context)
                .load(cruiseShip.getImage())
                .override(400, 400)
                .into(this.imgLogo);
    }

    public void setListener(final RecyclerItemClickListener recyclerItemClickListener) {
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        });
    }
}
