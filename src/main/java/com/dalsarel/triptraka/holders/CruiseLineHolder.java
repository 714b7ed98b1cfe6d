/*
 * Binds one cruise line row. setData shows the line's name and loads its logo into the row with
 * Glide. setListener reports a tap anywhere on the row to a RecyclerItemClickListener with the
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
import com.dalsarel.triptraka.models.CruiseLine;

public class CruiseLineHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TextView txtName;
    private ImageView imgLogo;

    public CruiseLineHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        // Find widget by id
        this.txtName = itemView.findViewById(R.id.txt_name);
        this.imgLogo = itemView.findViewById(R.id.img_logo);
    }

    public void setData(CruiseLine cruiseLine) {
        this.txtName.setText(cruiseLine.getName());
        // Glide loads the image off the main thread and fills imgLogo when it is ready. Starting a
        // new load into the same ImageView replaces any earlier request, so a recycled row ends up
        // showing this item's logo.
        GlideApp.with(this.context)
                .load(cruiseLine.getImage())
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
