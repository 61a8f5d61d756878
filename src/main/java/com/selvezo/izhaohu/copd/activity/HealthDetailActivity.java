/*
 * Shows one month of readings for a single measurement type as a bar chart, together with that
 * type's normal range, the readings outside it and a random tip. onCreate reads the user from the
 * intent bundle, sets the title, range labels and chart bounds for the requested type, and starts
 * on the current month. onResume and the previous/next buttons call refresh with a yyyyMM string;
 * refresh shows the loading dialog and sends the request. The reply reaches onMessage, which
 * passes the records to parseHealthData. That method keeps the latest record per day, divides each
 * value by 10, lists out-of-range values, sorts by time and feeds the chart.
 */
package com.selvezo.izhaohu.copd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.HealthRecord;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.ArithTool;
import com.selvezo.izhaohu.copd.util.DateFormatUtil;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.view.LoadingDialog;
import com.selvezo.izhaohu.copd.view.chart.ChartBar;
import com.selvezo.izhaohu.copd.view.chart.ChartBean;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HealthDetailActivity extends HeaderActivity implements View.OnClickListener {
    public static final String HEALTH_TYPE = "HEALTH_TYPE";
    public static final String type_bo = "bo";
    public static final String type_hb = "hb";
    public static final String type_bg = "bg";
    public static final String type_bt = "bt";
    public static final String type_cc = "cc";
    private UserDetailInfo userDetailInfo;
    /**
     * The month on screen as a four-digit year and a two-digit month, joined into yyyyMM for each
     * request.
     */
    private String currentYY = "";
    private String currentMM = "";
    String todayYY;
    String todayMM;
    private TextView dateTitle;
    private TextView unit;
    private TextView size;
    private TextView exception;
    /**
     * Makes the first chart load go through setDatas and every later one go through refreshData.
     */
    private boolean isFirst = true;
    private TextView hint;
    private String[] health_messages;
    private String currentType;
    private ChartBar chartBar;
    /**
     * Maps a yyyy-MM-dd day key to the latest record for that day; it is created once and cleared
     * on each load.
     */
    private Map<String, HealthRecord> dataMap;
    private String exceptionValues = "";
    /**
     * Title strings indexed 0 to 4 in the same order as the cases in getHealthType.
     */
    private String[] titles = App.getCtx().getResources().getStringArray(R.array.health_type);
    /**
     * Holds the [low, high] bounds written by getHealthType; parseHealthData flags any value
     * outside them.
     */
    private float[] exceptionSize = new float[2];
    private LoadingDialog loading;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_detail);
        Bundle bundle = getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
        // If this return or the next one is taken, views stay unbound; refresh checks
        // userDetailInfo and so does nothing on resume.
        if (bundle == null) return;
        userDetailInfo = (UserDetailInfo) bundle.getSerializable(Prefs.KEY_COPD_USER_ROLES);
        if (userDetailInfo == null) return;
        findViewById(R.id.pre).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        dateTitle = findViewById(R.id.date_title);
        unit = findViewById(R.id.unit);
        size = findViewById(R.id.size);
        TextView date = findViewById(R.id.date);
        exception = findViewById(R.id.exception);
        hint = findViewById(R.id.hint);
        chartBar = findViewById(R.id.chartBar);
        currentType = getIntent().getStringExtra(HEALTH_TYPE);
        // Must come after size, unit and chartBar are bound, because getHealthType writes to all
        // three.
        currentType = getHealthType(currentType);

        // The current* pair moves with navigation while the today* pair keeps the month the screen
        // opened on.
        currentYY = DateFormatUtil.getDateFromMillis(String.valueOf(System.currentTimeMillis()), "yyyy");
        currentMM = DateFormatUtil.getDateFromMillis(String.valueOf(System.currentTimeMillis()), "MM");
        todayYY = DateFormatUtil.getDateFromMillis(String.valueOf(System.currentTimeMillis()), "yyyy");
        todayMM = DateFormatUtil.getDateFromMillis(String.valueOf(System.currentTimeMillis()), "MM");
        dateTitle.setText(currentYY + "-" + currentMM + "");
        date.setText("本月数据");
        health_messages = getResources().getStringArray(R.array.health_message);
        hint.setText("健康贴士：" + health_messages[new Random().nextInt(health_messages.length)]);
        // Not cancelable, so the user waits until a reply dismisses it.
        loading = new LoadingDialog(this).setCancelable(false);
    }

    /**
     * Sets the title, range and unit labels, chart bounds and exceptionSize for a known type and
     * returns that same type; any other value returns null and leaves them unset.
     */
    private String getHealthType(String type) {
        String strReturn = null;
        switch (type) {
            case type_bo:
                setTitle(titles[0]);
                size.setText("正常值范围: 95-100");
                unit.setText("(单位：" + getString(R.string.unit_percent) + ")");
                chartBar.setSize(95, 100);
                exceptionSize[0] = 95;
                exceptionSize[1] = 100;
                strReturn = type_bo;
                break;
            case type_hb:
                setTitle(titles[1]);
                size.setText("正常值范围: 55-105");
                unit.setText("(单位：" + getString(R.string.unit_minute) + ")");
                chartBar.setSize(55, 105);
                exceptionSize[0] = 55;
                exceptionSize[1] = 105;
                strReturn = type_hb;
                break;
            case type_bg:
                setTitle(titles[2]);
                size.setText("正常值范围: 3.9-6.0");
                unit.setText("(单位：" + getString(R.string.unit_mmol) + ")");
                chartBar.setSize(3.9f, 6.0f);
                exceptionSize[0] = 3.9f;
                exceptionSize[1] = 6.0f;
                strReturn = type_bg;
                break;
            case type_bt:
                setTitle(titles[3]);
                size.setText("正常值范围: 36-37.3");
                unit.setText("(单位：" + getString(R.string.unit_temperature) + ")");
                chartBar.setSize(36f, 37.3f);
                exceptionSize[0] = 36f;
                exceptionSize[1] = 37.3f;
                strReturn = type_bt;
                break;
            case type_cc:
                setTitle(titles[4]);
                size.setText("正常值范围: 10-50");
                unit.setText("(单位：" + getString(R.string.unit_CM) + ")");
                chartBar.setSize(10f, 50f);
                exceptionSize[0] = 10f;
                exceptionSize[1] = 50f;
                strReturn = type_cc;
                break;
        }
        return strReturn;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pre:
                changeMM(true);
                break;
            case R.id.next:
                changeMM(false);
                break;
        }
        // changeMM has already requested the new month, so only the title and tip are updated
        // here.
        dateTitle.setText(currentYY + "-" + currentMM);
        hint.setText("健康贴士：" + health_messages[new Random().nextInt(health_messages.length)]);
    }

    /**
     * Steps the month back or forward, carrying into the year, and keeps the month two digits with
     * zero padding. Both inner branches do the same arithmetic: "09" forward becomes "10", and
     * "03" back becomes "02".
     */
    private void changeMM(boolean isPre) {
        if (isPre) {
            if (currentMM.startsWith("0")) {
                //02 03 04 05
                int month = Integer.parseInt(currentMM) - 1;
                // Wraps from January to December of the year before: "01" gives 0, so the month
                // becomes "12" and the year drops by one.
                if (month <= 0) {
                    currentMM = String.valueOf(12);
                    currentYY = String.valueOf(Integer.parseInt(currentYY) - 1);
                } else {
                    if (month < 10) {
                        currentMM = "0" + month;
                    } else {
                        currentMM = String.valueOf(month);
                    }
                }
            } else {
                //11 12
                int month = Integer.parseInt(currentMM) - 1;
                if (month <= 0) {
                    currentMM = String.valueOf(12);
                    currentYY = String.valueOf(Integer.parseInt(currentYY) - 1);
                } else {
                    if (month < 10) {
                        currentMM = "0" + month;
                    } else {
                        currentMM = String.valueOf(month);
                    }
                }
            }
            refresh(currentYY + currentMM);
        } else {
            if (currentMM.startsWith("0")) {
                //02 03 04 05
                int month = Integer.parseInt(currentMM) + 1;
                // Wraps from December to January of the next year: "12" gives 13, so the month
                // becomes "01" and the year rises by one.
                if (month > 12) {
                    currentMM = "01";
                    currentYY = String.valueOf(Integer.parseInt(currentYY) + 1);
                } else {
                    if (month < 10) {
                        currentMM = "0" + month;
                    } else {
                        currentMM = String.valueOf(month);
                    }
                }
            } else {
                //11 12
                int month = Integer.parseInt(currentMM) + 1;
                if (month > 12) {
                    currentMM = "01";
                    currentYY = String.valueOf(Integer.parseInt(currentYY) + 1);
                } else {
                    if (month < 10) {
                        currentMM = "0" + month;
                    } else {
                        currentMM = String.valueOf(month);
                    }
                }
            }
            refresh(currentYY + currentMM);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on each return to this screen, so the shown month is always
        // fetched again.
        refresh(currentYY + currentMM);
    }

    private void refresh(String dateMM) {
        if (userDetailInfo == null) return;
        loading.show();
        // The id sent is getUserId() when getRelyn() is 0 and getId() otherwise.
        TJProtocol.getInstance(App.getCtx()).findHealthByType(currentType, dateMM, userDetailInfo.getRelyn() == 0 ? userDetailInfo.getUserId() : userDetailInfo.getId());
    }

    @Override
    public void onMessage(ResponseInfo response) {
        super.onMessage(response);
        // On code 0 only the FIND_HEALTH_BYTYPE reply is handled here; any other code dismisses
        // the dialog and shows the error text.
        if (response.getCode() == 0) {
            if (TJProtocol.FIND_HEALTH_BYTYPE.equals(response.getCmd())) {
                parseHealthData(response.getHealthRecords());
            }
        } else {
            loading.dismiss();
            Toast(response.getError());
        }

    }

    /**
     * The label is reset at the start so values from the month shown before don't linger.
     */
    private void parseHealthData(List<HealthRecord> values) {
        exceptionValues = "";
        // A null list clears the chart and shows a no-data toast. An empty but non-null list goes
        // on below and draws an empty chart with no toast.
        if (values == null) {
            loading.dismiss();
            if (isFirst) {
                isFirst = false;
                // The first display has to create the chart through setDatas with two colours;
                // later loads swap data through refreshData.
                chartBar.setDatas(new ArrayList<ChartBean>(), new int[]{R.color.main_orange2, R.color.blue_b3c4f9}).lowBuildVersionSdkStart();
            } else {
                chartBar.refreshData(new ArrayList<ChartBean>());
            }
            exception.setText("异常值: ");
            Toast("当前月份暂无数据");
            return;
        }
        if (dataMap == null) {
            dataMap = new HashMap<>();
        } else {
            dataMap.clear();
        }
        for (int i = 0; i < values.size(); i++) {
            // Turns each record's date into millis and back to yyyy-MM-dd, so records from the
            // same day share one key.
            String str = DateFormatUtil.getDateFromMillis
                    (String.valueOf(DateFormatUtil.getMillisFromDate(values.get(i).getDate())), "yyyy-MM-dd");
            // Of two records on the same day, the later one wins; on equal times the one seen
            // first stays.
            if (dataMap.containsKey(str)) {
                long oldTime = DateFormatUtil.getMillisFromDate(dataMap.get(str).getDate());
                long nowTime = DateFormatUtil.getMillisFromDate(values.get(i).getDate());
                if (nowTime > oldTime) {
                    dataMap.put(str, values.get(i));
                }
            } else {
                dataMap.put(str, values.get(i));
            }
        }
        List<ChartBean> datas = new ArrayList<>();
        for (Map.Entry<String, HealthRecord> entry : dataMap.entrySet()) {
            long millis = DateFormatUtil.getMillisFromDate(entry.getValue().getDate());
            // Stored values are ten times the real reading, so they are divided by 10 here: "375"
            // becomes 37.5.
            float data = (float) ArithTool.div(Float.parseFloat(entry.getValue().getData()), 10, 1);
            datas.add(new ChartBean(chartBar.parseDate(entry.getValue().getDate()), data, millis));
            // The bounds count as normal. For the 36–37.3 range, 37.5 is flagged and 37.3 is not.
            // HashMap order decides the order of the list.
            if (exceptionSize[0] > data || data > exceptionSize[1]) {
                exceptionValues = exceptionValues + data + "、";
            }
        }
        // Drops the trailing separator, so "37.5、38.0、" becomes "37.5、38.0".
        if (exceptionValues != null && exceptionValues.endsWith("、")) {
            exceptionValues = exceptionValues.substring(0, exceptionValues.length() - 1);
        }
        exception.setText("异常值: " + exceptionValues);
        // 时间从小到大排序
        Collections.sort(datas, new Comparator<ChartBean>() {
            @Override
            public int compare(ChartBean bean, ChartBean t1) {
                long diff = bean.millis - t1.millis;
                if (diff == 0) {
                    return 0;
                } else if (diff > 0) {
                    return 1;
                }
                return -1;
            }
        });
        // Dismissed just before the chart update on the data path, as on the null path above.
        loading.dismiss();
        if (isFirst) {
            isFirst = false;
            chartBar.setDatas(datas, new int[]{R.color.main_orange2, R.color.blue_b3c4f9}).lowBuildVersionSdkStart();
        } else {
            chartBar.refreshData(datas);
        }
    }
}
