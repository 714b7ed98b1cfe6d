/*
 * Base screen for a single vertical list with a loading spinner and an empty-result label, all
 * taken from the content_recycler layout. Subclasses inherit the list, its adapter and the row
 * click callback, and switch the two status views with showProgress and showNoResult. setUI uses
 * the adapter built in iniData and the RecyclerView found in iniViews, so both of those must run
 * before it or it dereferences null.
 */
package com.dalsarel.triptraka.abstracts;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsarel.triptraka.adapters.BrRecyclerAdapter;
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener;

import java.util.ArrayList;

public abstract class BrBaseRecyclerActivity extends BrBaseActivity implements RecyclerItemClickListener {

    public RecyclerView recyclerView;
    public BrRecyclerAdapter adapter;
    private ProgressBar progressBar;
    private TextView txtNoResult;

    public ArrayList<Object> arrayList;

    /**
     * Tracks whether the spinner is shown; only showProgress changes it.
     */
    public boolean isLoading = false;

    @Override
    public int contentLayoutResource() {
        return com.dalsarel.triptraka.R.layout.content_recycler;
    }

    @Override
    public void iniData() {
        super.iniData();

        arrayList = new ArrayList<Object>();
        adapter = new BrRecyclerAdapter(this);
        adapter.setArrayList(arrayList);
        // The activity itself receives row clicks as the RecyclerItemClickListener.
        adapter.setRecyclerItemClickListener(this);
    }

    @Override
    public void iniViews() {
        super.iniViews();

        recyclerView = findViewById(com.dalsarel.triptraka.R.id.recycler_view);
        progressBar = findViewById(com.dalsarel.triptraka.R.id.progress_data);
        txtNoResult = findViewById(com.dalsarel.triptraka.R.id.txt_no_result);
    }

    @Override
    public void setUI() {
        super.setUI();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    public void showProgress(boolean status) {

        int progressVisibility = status ? View.VISIBLE : View.GONE;

        isLoading = status;

        progressBar.setVisibility(progressVisibility);

        // Starting a load hides the empty label, but ending one leaves the label as it was, so
        // callers must show it again with showNoResult.
        if(status) {
            txtNoResult.setVisibility(View.GONE);
        }
    }

    public void showNoResult(boolean status) {
        int noResultVisibility = status ? View.VISIBLE : View.GONE;
        txtNoResult.setVisibility(noResultVisibility);
    }
}
