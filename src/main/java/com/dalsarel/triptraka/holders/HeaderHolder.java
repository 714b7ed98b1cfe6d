/*
 * Holds a section header row with a single title text view. setData sets the title, and no click
 * listener is attached.
 */
package com.dalsarel.triptraka.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarel.triptraka.R;

public class HeaderHolder extends RecyclerView.ViewHolder {
    private TextView txtTitle;

    public HeaderHolder(View itemView) {
        super(itemView);
        this.txtTitle = itemView.findViewById(R.id.txt_title);
    }

    public void setData(String columnTitle) {
        this.txtTitle.setText(columnTitle);
    }
}
