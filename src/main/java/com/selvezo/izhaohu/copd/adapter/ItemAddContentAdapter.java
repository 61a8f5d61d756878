/*
 * Lists strings in an adapter-backed view, one text row each, and reports which row was tapped
 * through ChoiceCallback. Rows are recycled by keeping a ViewHolder in the view's tag. The
 * callback gets only the position, so the receiver looks the value up in its own list or through
 * getDatas.
 */
package com.selvezo.izhaohu.copd.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.R;

import java.util.List;

public class ItemAddContentAdapter extends BaseAdapter {

    private Activity activity;
    private List<String> datas;
    private LayoutInflater inflater;
    private ChoiceCallback choiceCallback;

    public ItemAddContentAdapter(Activity activity, List<String> datas,
                                 ChoiceCallback choiceCallback) {
        this.activity = activity;
        this.datas = datas;
        this.choiceCallback = choiceCallback;
        this.inflater = LayoutInflater.from(activity);
    }

    public List<String> getDatas() {
        return datas;
    }

    /**
     * Only the reference is swapped. The list shows the new data once the caller calls
     * notifyDataSetChanged.
     */
    public void setDatas(List<String> datas) {
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no row is requested and getItem and getView are not
        // reached.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // On a first inflate the child views are looked up once and stored in the tag. Recycled
        // rows read them back from the tag and skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_add_order_list,
                    viewGroup, false);
            holder.layout = (RelativeLayout) convertView
                    .findViewById(R.id.layout);
            holder.content = (TextView) convertView
                    .findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.content.setText(datas.get(position));
        // The listener is set again on every call, so a recycled row reports its current position
        // and not the one it was built for.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback from the constructor is called without a null check, so it must be
                // set for taps to work.
                choiceCallback.setServiceContent(position);
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        private RelativeLayout layout;
        private TextView content;
    }

    public interface ChoiceCallback {

        void setServiceContent(int position);
    }

}
