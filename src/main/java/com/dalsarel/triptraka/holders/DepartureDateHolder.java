/*
 * Binds one departure date row, showing the readable date and the description from a
 * DepartureDate. Taps on the whole row are relayed to a RecyclerItemClickListener.
 */
package com.dalsarel.triptraka.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener;
import com.dalsarel.triptraka.models.DepartureDate;

public class DepartureDateHolder extends RecyclerView.ViewHolder {
    private TextView txtDate;
    private TextView txtDescription;

    public DepartureDateHolder(View itemView) {
        super(itemView);
        // Find widget by id
        this.txtDate = itemView.findViewById(R.id.txt_date);
        this.txtDescription = itemView.findViewById(R.id.txt_description);
    }

    public void setData(DepartureDate departureDate) {
        this.txtDate.setText(departureDate.getDepartureDateReadable());
        this.txtDescription.setText(departureDate.getDescription());
    }

    public void setListener(final RecyclerItemClickListener recyclerItemClickListener) {
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured at bind, so it stays
                // right after items shift. It is RecyclerView.NO_POSITION (-1) while the row is
                // being removed or has not been laid out.
                recyclerItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        });
    }
}
