/*
 * Binds one itinerary row for a POI. Taps on the whole row go to a RecyclerItemClickListener along
 * with the row's adapter position.
 */
package com.dalsarel.triptraka.holders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener;
import com.dalsarel.triptraka.models.POI;

public class ItineraryHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TextView txtName;

    public ItineraryHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        // Find widget by id
        this.txtName = itemView.findViewById(R.id.txt_name);
    }

    public void setData(POI poi) {
        // The readable date and the name are joined by a spaced dash, so a date D and a name N
        // show as "D - N".
        String name = poi.getReadableDate() + " - " + poi.getName();
        this.txtName.setText(name);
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
