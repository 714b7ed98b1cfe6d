/*
 * Callback given the clicked item view and its position in the list.
 */
package com.dalsarel.triptraka.interfaces;

import android.view.View;

public interface RecyclerItemClickListener {
    void onItemClickListener(View v, int position);
}
