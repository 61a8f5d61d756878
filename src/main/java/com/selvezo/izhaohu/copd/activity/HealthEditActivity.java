/*
 * Builds five input rows, one per measurement type, then checks the entries, scales them and sends
 * them in one save request. The row index 0–4 ties together the keys, imgs and units arrays, the
 * view tag, the bounds chosen in setInputSize, the prompt in checkInput and the ListHealth setter
 * used on commit. The bounds come from resource arrays read in initExceptionSize before the rows
 * are built. The last row may be pre-filled from TodayFragment.getCurrentHealthMap(). On commit
 * each value is multiplied by 10, truncated to an int, serialized with Gson and sent; a successful
 * reply shows a toast and closes the screen.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.fragment.TodayFragment;
import com.selvezo.izhaohu.copd.json.ListHealth;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.ArithTool;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.SimpleTextWatcher;
import com.selvezo.izhaohu.copd.view.LoadingDialog;
import com.selvezo.izhaohu.copd.view.SimpleEditText;
import com.selvezo.izhaohu.copd.ws.TJProtocol;
import com.google.gson.Gson;

import java.util.Map;

public class HealthEditActivity extends HeaderActivity implements View.OnClickListener {
    private LinearLayout listLayout;
    private UserDetailInfo userDetailInfo;
    /**
     * keys, imgs and units share the row order, so one row index picks a matching label, icon and
     * unit.
     */
    private String[] keys = App.getCtx().getResources().getStringArray(R.array.health_type);
    private int[] imgs = new int[]{R.mipmap.xueyang, R.mipmap.heart, R.mipmap.xuetang, R.mipmap.tiwen, R.mipmap.xiaotuiwei};
    private String[] units = App.getCtx().getResources().getStringArray(R.array.health_unit);
    /**
     * Per-type [low, high] bounds filled from resources; each pair stays at 0, 0 unless its
     * resource array has exactly two entries.
     */
    private float bo_exceptionSize[] = new float[2];
    private float hb_exceptionSize[] = new float[2];
    private float bg_exceptionSize[] = new float[2];
    private float bt_exceptionSize[] = new float[2];
    private float cc_exceptionSize[] = new float[2];
    private LoadingDialog loading;

    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_edit);
        setTitle(R.string.signInput);
        Bundle bundle = getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
        if (bundle == null) return;
        userDetailInfo = (UserDetailInfo) bundle.getSerializable(Prefs.KEY_COPD_USER_ROLES);
        if (userDetailInfo == null) return;
        listLayout = findViewById(R.id.listLayout);
        findViewById(R.id.commit).setOnClickListener(this);
        // Cancelable, so the user can dismiss it while the save is in flight.
        loading = new LoadingDialog(this).setCancelable(true);

        // Fills the bound arrays in place before the rows pass them to setInputSize.
        initExceptionSize();

        // Keyed by row index; when it is null no row gets a hint or a text size set here.
        Map<Integer, Float> maps = TodayFragment.getCurrentHealthMap();
        for (int i = 0; i < imgs.length; i++) {
            View view = View.inflate(this, R.layout.item_health_edit, null);
            listLayout.addView(view);
            // The Integer tag lets commit find the row with findViewWithTag(i); the value field is
            // tagged with its row so a tap on the row can find the field.
            view.setTag(i);
            view.setOnClickListener(this);
            ImageView img = view.findViewById(R.id.img);
            TextView key = view.findViewById(R.id.key);
            final SimpleEditText value = view.findViewById(R.id.value);
            value.setTag(view);
            setInputSize(value, i);
            value.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
            if (maps != null) {
                Float score = maps.get(i);
                // Only the last row shows a stored positive value, at 30dp. Other rows get the
                // hint at 17dp even when a value exists, as does any row whose value is missing or
                // not above 0.
                if (score == null || score.floatValue() <= 0) {
                    value.setHint(R.string.string_click_input);
                    value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                } else {
                    if (i != imgs.length - 1) {
                        value.setHint(R.string.string_click_input);
                        value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    } else {
                        value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f);
                        value.setText(String.valueOf(score));
                    }
                }
            }
            TextView unit = view.findViewById(R.id.unit);
            img.setImageResource(imgs[i]);
            key.setText(keys[i]);
            unit.setText(units[i]);
            value.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    // Any edit sets the text back to text_color_1.
                    value.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.text_color_1));
                }
            });
        }

    }

    private void initExceptionSize() {
        String bo_exceptionSize_str[] = App.getCtx().getResources().getStringArray(R.array.bo_exception_size);
        String hb_exceptionSize_str[] = App.getCtx().getResources().getStringArray(R.array.hb_exception_size);
        String bg_exceptionSize_str[] = App.getCtx().getResources().getStringArray(R.array.bg_exception_size);
        String bt_exceptionSize_str[] = App.getCtx().getResources().getStringArray(R.array.bt_exception_size);
        String cc_exceptionSize_str[] = App.getCtx().getResources().getStringArray(R.array.cc_exception_size);
        // A length other than two leaves that type's bounds at zero.
        if (bo_exceptionSize_str.length == 2) {
            bo_exceptionSize[0] = Float.parseFloat(bo_exceptionSize_str[0]);
            bo_exceptionSize[1] = Float.parseFloat(bo_exceptionSize_str[1]);
        }
        if (hb_exceptionSize_str.length == 2) {
            hb_exceptionSize[0] = Float.parseFloat(hb_exceptionSize_str[0]);
            hb_exceptionSize[1] = Float.parseFloat(hb_exceptionSize_str[1]);
        }
        if (bg_exceptionSize_str.length == 2) {
            bg_exceptionSize[0] = Float.parseFloat(bg_exceptionSize_str[0]);
            bg_exceptionSize[1] = Float.parseFloat(bg_exceptionSize_str[1]);
        }
        if (bt_exceptionSize_str.length == 2) {
            bt_exceptionSize[0] = Float.parseFloat(bt_exceptionSize_str[0]);
            bt_exceptionSize[1] = Float.parseFloat(bt_exceptionSize_str[1]);
        }
        if (cc_exceptionSize_str.length == 2) {
            cc_exceptionSize[0] = Float.parseFloat(cc_exceptionSize_str[0]);
            cc_exceptionSize[1] = Float.parseFloat(cc_exceptionSize_str[1]);
        }
    }

    @Override
    public void onMessage(ResponseInfo response) {
        super.onMessage(response);
        if (response.getCode() == 0) {
            // Only a save reply closes the screen; other successful commands are left to the base
            // class.
            if (TJProtocol.SAVE_COPDHEALTH.equals(response.getCmd())) {
                loading.dismiss();
                Toast(getString(R.string.save_successful));
                finish();
            }
        } else {
            loading.dismiss();
            Toast(response.getError());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                ListHealth list = new ListHealth();
                // One empty, lone-point or non-positive field aborts the whole submit with a prompt
                // for that field, and nothing is sent.
                for (int i = 0; i < listLayout.getChildCount(); i++) {
                    View view = listLayout.findViewWithTag(i);
                    if (view == null) continue;
                    EditText value = view.findViewById(R.id.value);
                    if (value == null) continue;
                    String temp = value.getText().toString().trim();
                    // The "." check must come before parseDouble, which would throw on a lone
                    // point.
                    if (TextUtils.isEmpty(temp) || ".".equals(temp) || (Double.parseDouble(temp) <= 0)) {
                        checkInput(i);
                        return;
                    } else {
                        // Scales by 10 and truncates: "37.56" gives 375.6, which is sent as "375";
                        // the detail screen divides by 10 again.
                        temp = String.valueOf((int) ArithTool.mul(Double.parseDouble(temp), 10));
                    }
                    if (i == 0) {
                        list.setBo(temp);
                    } else
                        if (i == 1) {
                            list.setHb(temp);
                        } else
                            if (i == 2) {
                                list.setBg(temp);
                            } else
                                if (i == 3) {
                                    list.setBt(temp);
                                } else
                                    if (i == 4) {
                                        list.setCc(temp);
                                    }
                }
                loading.show();
                // The id from Prefs (0 if missing) is used when getRelyn() is 0; otherwise
                // userDetailInfo.getId() is used.
                int id = Prefs.getInstance(this).getInt("KEY_USER_ID", 0);
                TJProtocol.getInstance(App.getCtx()).saveCopdHealth(new Gson().toJson(list), userDetailInfo.getRelyn() != 0 ? userDetailInfo.getId() : id);
                break;
            default:
                // v is a row here, and the field inside it was tagged with the row itself, so this
                // lookup finds that field to focus it and open the keyboard.
                View view = v.findViewWithTag(v);
                if (view != null && view instanceof EditText) {
                    EditText value = (EditText) view;
                    value.requestFocus();
                    // 自动弹出键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(value, 0);
                    }
                }
                break;
        }
    }

    /**
     * Shows the prompt for the field at that row index; positions outside 0–4 show nothing.
     */
    private void checkInput(int position) {
        switch (position) {
            case 0:
                Toast("请输入血氧数据");
                break;
            case 1:
                Toast("请输入心率数据");
                break;
            case 2:
                Toast("请输入血糖数据");
                break;
            case 3:
                Toast("请输入体温数据");
                break;
            case 4:
                Toast("请输入小腿围数据");
                break;
        }
    }

    /**
     * Hands the row's bound pair to the field by the same index order as the other row arrays;
     * other indexes set nothing.
     */
    public void setInputSize(SimpleEditText value_et, int type) {
        switch (type) {
            case 0:
                value_et.setSize(bo_exceptionSize);
                break;
            case 1:
                value_et.setSize(hb_exceptionSize);
                break;
            case 2:
                value_et.setSize(bg_exceptionSize);
                break;
            case 3:
                value_et.setSize(bt_exceptionSize);
                break;
            case 4:
                value_et.setSize(cc_exceptionSize);
                break;
        }
    }
}
