/*
 * Shows each past evaluation record as a row with its score, name, creation day and an advice
 * line. The advice line is picked from the record's result type. A tap anywhere on the row is
 * passed to the inherited onClickListener, if one is set, along with the position, the holder and
 * the item.
 */
package com.selvezo.izhaohu.copd.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.BaseRecyclerAdapter;
import com.selvezo.izhaohu.copd.json.CopdMarkInfo;
import com.selvezo.izhaohu.copd.util.DateFormatUtil;

import java.util.List;

public class EvaluateHistoryAdapter extends BaseRecyclerAdapter<CopdMarkInfo> {
    public EvaluateHistoryAdapter(Context context, List<CopdMarkInfo> data) {
        super(context, data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(getInflater().inflate(R.layout.item_character_history, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.score.setText(data.get(position).getResult());
        String tips = "";
        // Types 4 to 7 all map to the same advice text. Type 3 and any type not listed leave tips
        // empty, so the result view is cleared rather than keeping text from a recycled row.
        switch (data.get(position).getResultType()) {
            case 1:
                tips = "建议尽速入院检查，确诊后定期填答我们的已确诊评估";
                break;
            case 2:
                tips = "评分结果不错哦,请继续保持";
                break;
            case 3:
                tips = "";
                break;
            case 4:
                tips = "请依医生指示用药，并维持良好生活习惯";
                break;
            case 5:
                tips = "请依医生指示用药，并维持良好生活习惯";
                break;
            case 6:
                tips = "请依医生指示用药，并维持良好生活习惯";
                break;
            case 7:
                tips = "请依医生指示用药，并维持良好生活习惯";
                break;
            default:
                break;
        }
        viewHolder.result.setText(tips);
        viewHolder.name.setText(data.get(position).getName());
        // The creation time goes to milliseconds and back using a day-only pattern, then '-' becomes
        // '/', so only the day is shown and any time of day is dropped.
        long timeStamp = DateFormatUtil.getMillisFromDate(data.get(position).getCreationTime(), "yyyy-MM-dd");
        viewHolder.date.setText(DateFormatUtil.
                getDateFromMillis(String.valueOf(timeStamp), "yyyy-MM-dd").replaceAll("-", "/"));
        // A new listener is set on each bind, so a recycled row reports the position and item it
        // was last bound to, not the one it first showed.
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inherited listener is checked at click time, not at bind time, so a listener
                // set after binding still receives clicks.
                if (onClickListener != null) {
                    onClickListener.onClick(position, viewHolder, getItem(position));
                }
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView score;
        public TextView name;
        public TextView date;
        public TextView result;

        public ViewHolder(View v) {
            super(v);
            // The root view is the click target for the whole row, so the layout must give it the
            // id root or the bind step fails.
            root = v.findViewById(R.id.root);
            score = (TextView) v.findViewById(R.id.score);
            name = (TextView) v.findViewById(R.id.name);
            date = (TextView) v.findViewById(R.id.date);
            result = (TextView) v.findViewById(R.id.result);
        }
    }
}
