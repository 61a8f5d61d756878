/*
 * Fills a list of answer records, one row each, with a numbered question title and the text of the
 * chosen option; rows are inflated in onCreateViewHolder and filled in onBindViewHolder.
 */
package com.selvezo.izhaohu.copd.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.BaseRecyclerAdapter;
import com.selvezo.izhaohu.copd.json.CopdAnswerInfo;

import java.util.List;

public class EvaluateDetailAdapter extends BaseRecyclerAdapter<CopdAnswerInfo> {
    public EvaluateDetailAdapter(Context context, List<CopdAnswerInfo> data) {
        super(context, data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(getInflater().inflate(R.layout.item_character_history_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        // The prefix counts from one, so the item at position 0 shows as "1: " followed by its sub
        // name.
        vh.title.setText((position + 1) + ": " + data.get(position).getSubName());
        vh.value.setText(data.get(position).getOptMemo());

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView value;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            value = (TextView) v.findViewById(R.id.value);
        }
    }
}
