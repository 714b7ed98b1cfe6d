/*
 * Shows one FAQ entry as a header, holding the question and an arrow, plus an answer rendered from
 * HTML that appears only while the entry is expanded. setData reads the expand flag from Faqs to
 * set the arrow angle and whether the answer is visible. setListener reports taps on the header
 * alone to a RecyclerItemClickListener. The holder never changes the expand flag itself.
 */
package com.dalsarel.triptraka.holders;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarel.triptraka.R;
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener;
import com.dalsarel.triptraka.models.Faqs;

public class FaqsHolder extends RecyclerView.ViewHolder {
    private ImageView imgArrow;
    private TextView txtQuestion;
    private TextView txtAnswer;
    private ViewGroup vgHeader;

    public FaqsHolder(View itemView) {
        super(itemView);
        // Find widget by id
        this.imgArrow = itemView.findViewById(R.id.img_arrow);
        this.txtQuestion = itemView.findViewById(R.id.txt_question);
        this.txtAnswer = itemView.findViewById(R.id.txt_answer);
        this.vgHeader = itemView.findViewById(R.id.layout_header);
    }

    public void setData(Faqs faqs) {
        String question = faqs.getQuestion();
        this.txtQuestion.setText(question);
        // set as html
        String answer = faqs.getAnswer();
        this.txtAnswer.setText(Html.fromHtml(answer));
        // Without LinkMovementMethod, links in the HTML answer would be drawn but would not
        // respond to taps.
        this.txtAnswer.setMovementMethod(LinkMovementMethod.getInstance());
        // set status
        if (faqs.isExpand()) {
            this.imgArrow.setRotation(90);
            this.txtAnswer.setVisibility(View.VISIBLE);
        } else {
            this.imgArrow.setRotation(0);
            this.txtAnswer.setVisibility(View.GONE);
        }
    }

    public void setListener(final RecyclerItemClickListener recyclerItemClickListener) {
        this.vgHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        });
    }
}
