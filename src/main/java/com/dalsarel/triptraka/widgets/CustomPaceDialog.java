package com.dalsarel.triptraka.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.dalsarel.triptraka.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lets the user pick one pace of an activity. paces maps each pace label to its code (REG, ACT,
 * GEN), as the activity's Paces do; getPaceSelected() gives the code picked, or "" while none is.
 * Views are bound in onCreate, so the listeners must be set after show().
 */
public class CustomPaceDialog extends Dialog {
    private final Map<String, String> paces;
    private final ArrayList<CustomPacingView> pacingViews = new ArrayList<>();
    private String paceSelected = "";
    private View btnOk;
    private View btnCancel;

    public CustomPaceDialog(Context context, Map<String, String> paces) {
        super(context);
        this.paces = paces;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_custom_pace_dialog);
        LinearLayout layoutPaces = findViewById(R.id.layout_paces);
        btnOk = findViewById(R.id.btn_confirm);
        btnCancel = findViewById(R.id.btn_cancel);

        for (Map.Entry<String, String> pace : paces.entrySet()) {
            final CustomPacingView pacingView = new CustomPacingView(getContext());
            pacingView.setData(pace.getKey(), pace.getValue());
            pacingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPaceSelected(pacingView.getPaceId());
                }
            });
            layoutPaces.addView(pacingView);
            pacingViews.add(pacingView);
        }
        setPaceSelected(paceSelected);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public String getPaceSelected() {
        return paceSelected;
    }

    /**
     * Highlights the pace with this code; any other code (e.g. "") leaves none highlighted.
     */
    public void setPaceSelected(String paceSelected) {
        this.paceSelected = paceSelected;
        for (CustomPacingView pacingView : pacingViews) {
            pacingView.setSelected(paceSelected);
        }
    }

    public void setListener(View.OnClickListener listener) {
        btnOk.setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        btnCancel.setOnClickListener(cancelListener);
    }
}
