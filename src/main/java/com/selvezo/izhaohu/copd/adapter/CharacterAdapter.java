/*
 * RecyclerView adapter that shows users as a name plus a circular portrait, with a blue or gray
 * ring depending on each item's isSelected. EVALUATE_TYPE picks the row layout when holders are
 * created: TYPE_0 uses item_character0 and any other value uses item_character1, and in TYPE_1 the
 * divider under the last row is hidden. Row taps go to the base class's onClickListener with the
 * position, holder and item.
 */
package com.selvezo.izhaohu.copd.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.BaseRecyclerAdapter;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.ImageUtils;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.glide.GlideCircleTransform;

import java.util.List;

public class CharacterAdapter extends BaseRecyclerAdapter<UserDetailInfo> {

    public static final int EVALUATE_TYPE_0 = 0x64;
    public static final int EVALUATE_TYPE_1 = 0x65;
    public static final int EVALUATE_TYPE_2 = 0x66;

    /**
     * Defaults to 0, which matches none of the three constants (0x64 is 100), so without
     * setEvaluateType rows use item_character1 and dividers are left as inflated.
     */
    public int EVALUATE_TYPE;

    /**
     * Returns this so calls can be chained; it must be set before rows are created, because
     * onCreateViewHolder reads it only while inflating and ignores viewType.
     */
    public CharacterAdapter setEvaluateType(int EVALUATE_TYPE) {
        this.EVALUATE_TYPE = EVALUATE_TYPE;
        return this;
    }

    public CharacterAdapter(Context context, List<UserDetailInfo> data) {
        super(context, data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(EVALUATE_TYPE==EVALUATE_TYPE_0){
            return new ViewHolder(getInflater().inflate(R.layout.item_character0, parent, false));
        }else {
            return new ViewHolder(getInflater().inflate(R.layout.item_character1, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.title.setText(data.get(position).getUserName());
        if (data.get(position).isSelected()) {
            viewHolder.img.setBackground(ContextCompat.getDrawable(context, R.drawable.blue_stroke_circle_select));
        } else {
            viewHolder.img.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_stroke_circle_unselect));
        }

        // A user id of 0 loads "", which sends Glide to the error drawable. Here an empty gender
        // gets the male fallback, and only a non-empty gender other than "M" gets the female one.
        Glide.with(App.getCtx())
                .load(data.get(position).getUserId()!=0? ImageUtils.getPortraitUrl(0, data.get(position).getUserId(), "M".equals(data.get(position).getGender()) || TextUtils.isEmpty(data.get(position).getGender()) ? "M" : "F"):"")
                .error(!TextUtils.isEmpty(data.get(position).getGender())&&!"M".equals(data.get(position).getGender()) ? R.mipmap.female : R.mipmap.men)
                .bitmapTransform(new GlideCircleTransform(App.getCtx()))
                .signature(new StringSignature(Prefs.getInstance(App.getCtx()).getString("KEY_USER_HEADER_IMAGE_FLAG", "")))
                .into(viewHolder.img);

       // line is null when the inflated layout has no R.id.line view.
       if(viewHolder.line!=null){
           if(EVALUATE_TYPE==EVALUATE_TYPE_1){
               // INVISIBLE rather than GONE, so the last row keeps the same height as the others.
               if(position==(getItemCount()-1)){
                   viewHolder.line.setVisibility(View.INVISIBLE);
               }else {
                   viewHolder.line.setVisibility(View.VISIBLE);
               }
           }
       }


        // The listener captures the position of this bind; rebinding the holder replaces it with
        // the new position.
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onClick(position, viewHolder, getItem(position));
                }
            }
        });

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View root, line;
        public TextView title;
        public ImageView img;

        public ViewHolder(View view) {
            super(view);
            root =  view.findViewById(R.id.root);
            title = (TextView) view.findViewById(R.id.title);
            img = (ImageView) view.findViewById(R.id.img);
            line =  view.findViewById(R.id.line);
        }
    }
}
