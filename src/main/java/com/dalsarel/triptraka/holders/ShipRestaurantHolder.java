/*
 * Binds one ship restaurant row by putting the ShipRestaurant's name into a text view. Taps on the
 * row go to a RecyclerItemClickListener with the position read at tap time.
 */
package com.dalsarel.triptraka.holders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener;
import com.dalsarel.triptraka.models.ShipRestaurant;

public class ShipRestaurantHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TextView txtName;

    public ShipRestaurantHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        // Find widget by id
        this.txtName = itemView.findViewById(R.id.txt_name);
    }

    public void setData(ShipRestaurant shipRestaurant) {
        this.txtName.setText(shipRestaurant.getName());
    }

    public void setListener(final RecyclerItemClickListener recyclerItemClickListener) {
        // The listener sits on itemView, the row's root, so a tap on the name text or on the empty
        // space around it counts as a row click.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        });
    }
}
