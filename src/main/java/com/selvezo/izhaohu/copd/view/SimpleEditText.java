/*
 * Numeric entry field that reacts to every edit. It enlarges the text once anything is typed and
 * trims input to at most one digit after the decimal point. It also colours the value by whether
 * it falls inside a range given through setSize.
 */
package com.selvezo.izhaohu.copd.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.selvezo.izhaohu.copd.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleEditText extends EditText {
    /**
     * Expected to be {min, max}, both inclusive, and read on every edit.
     */
    private float[] size;

    public SimpleEditText(Context context) {
        super(context);
        init(context);
    }

    public SimpleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text size switches to 30dip while there is content and back to 17dip when the
                // field is empty.
                if (!TextUtils.isEmpty(s.toString())) {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                } else {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                }
                if (!isOnlyPointNumber(SimpleEditText.this.getText().toString())) {
                    String str = s.toString().trim();
                    //限制输入的小数点位数
                    int pos = str.indexOf(".") + 1 + 1;
                    // pos keeps one character after the first point, e.g. for "12.345" the point
                    // is at 2, so pos is 4 and "12.3" remains. With no point, indexOf gives -1, so
                    // pos is 1 and only the first character is kept.
                    if (pos < str.length()) {
                        s.delete(pos, str.length());
                        // setText fires this watcher again on the shortened text, and the cursor
                        // is then moved to the end.
                        setText(s);
                        setSelection(s.length());
                    }
                }
                // Inside [size[0], size[1]] the text uses text_color_1, outside it main_orange.
                // Text that does not parse, or a size array not yet set, throws and is caught
                // here, leaving the colour unchanged.
                try {
                    float num = Float.parseFloat(getText().toString().trim());
                    if (size[0] <= num && num <= size[1]) {
                        setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_1));
                    } else {
                        setTextColor(ContextCompat.getColor(getContext(), R.color.main_orange));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setSize(float[] size) {
        this.size = size;
    }


    /**
     * Matches digits, an optional point and at most one more digit, e.g. "3", "3." and "3.2" pass
     * while "3.25", ".5" and "" fail.
     */
    public static boolean isOnlyPointNumber(String number) {
        String regex = "^\\d+\\.?\\d{0,1}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(number);
        return m.matches();
    }
}
