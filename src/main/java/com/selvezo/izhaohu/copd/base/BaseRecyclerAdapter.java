/*
 * Holds the list, the context, a LayoutInflater made from that context and an optional click
 * listener. Subclasses build and bind the view holders. This base stores the listener but never
 * calls it, so subclasses must.
 */
package com.selvezo.izhaohu.copd.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.List;

/**
 * RecyclerView 适配器基类。data may be null, which shows an empty list.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    protected List<T> data;
    protected OnClickListener onClickListener;
    private LayoutInflater inflater;

    public BaseRecyclerAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
        this.inflater = LayoutInflater.from(context);
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public T getItem(int position) {
        // No null or range check here: callers must pass a position below getItemCount.
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Replaces the list and redraws.
     */
    public void notifyDataSetChanged(List<T> data) {
        // The caller's list is kept as given, not copied.
        this.data = data;
        notifyDataSetChanged();
    }

    public interface OnClickListener {
        void onClick(int position, RecyclerView.ViewHolder holder, Object data);
    }
}
