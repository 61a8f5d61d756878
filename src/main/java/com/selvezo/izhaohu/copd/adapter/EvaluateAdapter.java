/*
 * Adapter for questionnaire options. Each CopdOptInfo is shown either as a selectable row with a
 * check icon or as a numeric input field, depending on setItemType and setSpecail. Selections are
 * kept as position strings in chooseList: notifyItem toggles a position for CheckBox or replaces
 * the list for Radio, then redraws every row. Typed values are saved per position in editTextMap
 * by a watcher that is moved to each holder on bind. Callers read both through getChooseList and
 * getEditTextMap.
 */
package com.selvezo.izhaohu.copd.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.BaseRecyclerAdapter;
import com.selvezo.izhaohu.copd.json.CopdOptInfo;
import com.selvezo.izhaohu.copd.util.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 问诊adapter
 */

public class EvaluateAdapter extends BaseRecyclerAdapter<CopdOptInfo> {

    /**
     * Positions are stored as strings such as "3", so remove(String) deletes by value rather than
     * by index.
     */
    private ArrayList<String> chooseList = new ArrayList<>(); //选中的item的position
    /**
     * isMoreChoose starts false, so the adapter is single-choice until "CheckBox" is set; types
     * other than Radio and CheckBox leave the previous value.
     */
    private boolean isMoreChoose, isSpecail;
    private String type;
    private int flag;

    /**
     * Keyed by adapter position; a key can map to null because binding writes back whatever get
     * returned.
     */
    private Map<Integer, String> editTextMap = new HashMap<>();

    public EvaluateAdapter(Context context, List<CopdOptInfo> data) {
        super(context, data);
    }

    public void setItemType(String type) {
        this.type = type;
        if ("Radio".equals(type)) {
            isMoreChoose = false;
        } else if ("CheckBox".equals(type)) {
            isMoreChoose = true;
        }
    }

    public void setSpecail(boolean isSpecail){
        this.isSpecail = isSpecail;
    }

    public void setFlag(int flag){
        this.flag = flag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(getInflater().inflate(R.layout.item_evaluate, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        final ViewHolder holder = (ViewHolder) viewHolder;
        // A recycled holder drops its last position's watcher before any text is set here.
        holder.editext.removeTextChangedListener(holder.watcher);
        //选中状态处理
        if (chooseList.contains(String.valueOf(position))) {
            holder.img.setImageResource(R.mipmap.choosen);
        } else {
            holder.img.setImageResource(R.mipmap.unchoosen);
        }

        // In special mode only position 0 shows the input field, and only while it is selected;
        // every other row is cleared and hidden with INVISIBLE so its layout keeps its size.
        if (isSpecail) {
            holder.editext.setHint("请输入您的粉尘史年数");
            if (position == 0 && chooseList.contains(String.valueOf(position))) {
                holder.editext.setVisibility(View.VISIBLE);
                holder.name.setText(data.get(position).getName());
                // Writes the current value back, so the key exists afterwards even if its value is
                // null.
                editTextMap.put(position, editTextMap.get(position));
                if (editTextMap.get(position) != null && !TextUtils.isEmpty(editTextMap.get(position))) {
                    holder.editext.setText(editTextMap.get(position));
                }
            } else {
                // The watcher was removed above, so clearing the field here does not erase the
                // saved value in editTextMap.
                holder.editext.setText("");
                holder.editext.setVisibility(View.INVISIBLE);
                holder.name.setText(data.get(position).getName());
            }
        } else {
            // "Text" rows hide the check icon and the label, and show an input field whose hint is
            // built from the option name.
            if ("Text".equals(type)) {
                holder.img.setVisibility(View.GONE);
                holder.editext.setVisibility(View.VISIBLE);
                holder.editext.setHint("请输入" + data.get(position).getName() + "数");
                holder.name.setText("");


                // Only subId 52 accepts decimals; all other text rows take whole numbers.
                if (data.get(position).getSubId() == 52) {
                    holder.editext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    holder.editext.setInputType(InputType.TYPE_CLASS_NUMBER);
                }

                holder.editext.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                editTextMap.put(position, editTextMap.get(position));
                if (editTextMap.get(position) != null && !TextUtils.isEmpty(editTextMap.get(position))) {
                    holder.editext.setText(editTextMap.get(position));
                } else {
                    // Clearing is needed because a recycled holder can still show another
                    // position's text.
                    holder.editext.setText("");
                }

            } else {
                holder.img.setVisibility(View.VISIBLE);
                holder.editext.setVisibility(View.GONE);
                holder.editext.setHint("");
                holder.name.setText(data.get(position).getName());
            }
        }


        // The new watcher captures this position and is stored on the holder, so the next bind can
        // detach it before it sets any text.
        holder.editext.addTextChangedListener(holder.watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Input that starts with "." after trimming is wiped. For example, typing ".5"
                // calls setText(""), which fires this method again with "" and stores "" for the
                // position.
                if (!editable.toString().trim().startsWith(".")) {
                    editTextMap.put(position, holder.editext.getText().toString().trim());
                } else {
                    holder.editext.setText("");
                }
            }
        });

        // Selection changes only when a listener is set, and notifyItem runs first, so the
        // listener already sees the updated chooseList.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    notifyItem(position);
                    onClickListener.onClick(position, holder, getItem(position));
                }
            }
        });

    }


    /**
     * Returns the live list, so changes by the caller affect what is drawn.
     */
    public ArrayList<String> getChooseList() {
        return chooseList;
    }

    public Map<Integer, String> getEditTextMap() {
        return editTextMap;
    }

    /**
     * Example: in CheckBox mode with ["1"], tapping 1 gives [] and tapping 2 gives ["1","2"]. In
     * Radio mode, tapping 2 gives ["2"], and tapping the selected row again keeps it selected.
     */
    public void notifyItem(int pos) {
        if (isMoreChoose) {
            //多选
            if (chooseList.contains(String.valueOf(pos))) {
                chooseList.remove(String.valueOf(pos));
            } else {
                chooseList.add(String.valueOf(pos));
            }
        } else {
            //单选
            chooseList.clear();
            chooseList.add(String.valueOf(pos));
        }
        // A full redraw is needed because in Radio mode the previously selected row also changes
        // its icon.
        notifyDataSetChanged();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public TextView name;
        public ImageView img;
        public EditText editext;
        /**
         * Holds the watcher from the last bind so onBindViewHolder can remove it before setting
         * text.
         */
        public SimpleTextWatcher watcher;

        public ViewHolder(View view) {
            super(view);

            root = view.findViewById(R.id.root);
            name = (TextView) view.findViewById(R.id.name);
            img = (ImageView) view.findViewById(R.id.img);
            editext = (EditText) view.findViewById(R.id.editext);
        }
    }

}
