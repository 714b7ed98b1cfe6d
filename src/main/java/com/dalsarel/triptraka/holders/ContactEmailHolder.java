/*
 * Binds one contact email row in a RecyclerView list. setData copies the address, name and checked
 * flag from a ContactEmail into the row. setListener makes taps on the checkbox only, not the
 * whole row, reach a shared RecyclerItemClickListener along with the row's adapter position.
 */
package com.dalsarel.triptraka.holders;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener;
import com.dalsarel.triptraka.models.ContactEmail;

public class ContactEmailHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TextView txtEmail;
    private TextView txtName;
    private CheckBox chkSelect;

    public ContactEmailHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        // Find widget by id
        this.txtEmail = itemView.findViewById(R.id.txt_email);
        this.txtName = itemView.findViewById(R.id.txt_name);
        this.chkSelect = itemView.findViewById(R.id.chk_email);
    }

    public void setData(ContactEmail contactEmail) {
        this.txtEmail.setText(contactEmail.getEmail());
        this.txtName.setText(contactEmail.getName());
        // The checked state is set on every bind because a recycled row would otherwise keep the
        // previous item's tick.
        this.chkSelect.setChecked(contactEmail.isChecked());
    }

    public void setListener(final RecyclerItemClickListener recyclerItemClickListener) {
        this.chkSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before this listener runs, so v already holds the new
                // checked state.
                recyclerItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        });
    }
}
