/*
 * Binds one email recipient row whose delete button and checkbox appear only when the
 * EmailRecipient enables them. setData sets the address, shows or hides the two controls and
 * restores the checked state. setListener sends clicks from the delete button, the checkbox and
 * the parent layout to one RecyclerItemClickListener. All three report the same adapter position,
 * so the listener can only tell them apart by the clicked View it receives.
 */
package com.dalsarel.triptraka.holders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener;
import com.dalsarel.triptraka.models.EmailRecipient;

public class EmailRecipientHolder extends RecyclerView.ViewHolder {
    private Context context;
    private ImageView btnDelete;
    private TextView txtEmail;
    private CheckBox chkSelect;
    private ViewGroup layoutParent;

    public EmailRecipientHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        // Find widget by id
        this.btnDelete = itemView.findViewById(R.id.btn_delete);
        this.txtEmail = itemView.findViewById(R.id.txt_email);
        this.chkSelect = itemView.findViewById(R.id.chk_email);
        this.layoutParent = itemView.findViewById(R.id.layout_parent_email);
    }

    public void setData(EmailRecipient emailRecipient) {
        this.txtEmail.setText(emailRecipient.getEmail());
        // GONE, rather than INVISIBLE, also frees the control's space in the layout. Both
        // visibilities are set on every bind because recycled rows keep whatever the last item
        // left.
        int visibilityBtnDelete = !emailRecipient.isDeleteEnabled() ? View.GONE : View.VISIBLE;
        int visibilityCheck = !emailRecipient.isCheckEnable() ? View.GONE : View.VISIBLE;
        this.btnDelete.setVisibility(visibilityBtnDelete);
        this.chkSelect.setVisibility(visibilityCheck);
        this.chkSelect.setChecked(emailRecipient.isChecked());
    }

    public void setListener(final RecyclerItemClickListener recyclerItemClickListener) {
        this.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        });
        // The CheckBox flips its own checked state before this listener runs, so the listener sees
        // the new state on v.
        this.chkSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        });
        // The parent layout gives the rest of the row its own click, separate from the two
        // controls inside it.
        this.layoutParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        });
    }
}
