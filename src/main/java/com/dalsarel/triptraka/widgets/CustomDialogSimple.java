/*
 * Title-and-message dialog with OK and cancel buttons. Its views are only looked up in onCreate,
 * so setData, the text setters, the hide methods and setOnClickListener need the dialog to have
 * been created, for example by show(). By default both buttons just dismiss, and
 * setOnClickListener swaps in the caller's actions.
 */
package com.dalsarel.triptraka.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dalsarel.triptraka.R;

public class CustomDialogSimple extends Dialog {
    private TextView txtDescription;
    private TextView txtTitle;
    private TextView btnCancel;
    private TextView btnOk;
    private View.OnClickListener onClickListener;

    public CustomDialogSimple(Context context) {
        super(context);
        this.onClickListener = onClickListener;
    }

    /**
     * Title and content are rendered as HTML. An empty string hides its view, and nothing here
     * shows it again for a later non-empty value.
     */
    public void setData(String title, String content) {
        if (title.isEmpty()) {
            txtTitle.setVisibility(View.GONE);
        }

        if (content.isEmpty()) {
            txtDescription.setVisibility(View.GONE);
        }

        txtTitle.setText(Html.fromHtml(title));
        txtDescription.setText(Html.fromHtml(content));
    }

    public void setConfirmationText(String confirmationText) {
        btnOk.setText(confirmationText);
    }

    public void setCancelText(String cancelText) {
        btnCancel.setText(cancelText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, as the platform requires.
        requestWindowFeature(1);
        setContentView(R.layout.view_custom_dialog_simple);
        txtDescription = findViewById(R.id.txt_description);
        txtTitle = findViewById(R.id.txt_title);
        btnOk = findViewById(R.id.btn_confirm);
        btnCancel = findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * After this call the OK button no longer dismisses by itself, so the stored listener must
     * close the dialog if needed. The listener is read at click time, so a later call replaces it.
     * A null cancelListener keeps the default dismiss on cancel.
     */
    public void setOnClickListener(View.OnClickListener onClickListener, View.OnClickListener cancelListener) {
        this.onClickListener = onClickListener;
        this.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialogSimple.this.onClickListener.onClick(v);
            }
        });

        if (cancelListener != null) {
            this.btnCancel.setOnClickListener(cancelListener);
        }
    }

    public void hideCancel() {
        btnCancel.setVisibility(View.GONE);
    }

    public void hideConfirmation() {
        btnOk.setVisibility(View.GONE);
    }
}
