/*
 * Shows one past assessment and its answers. onCreate reads a serialized CopdMarkInfo from the
 * intent and fills in the name, score, day and an advice line chosen by result type. Each onResume
 * then shows the loading dialog and asks for that record's answers by id. onMessage sends a
 * successful GET_COPDANSWER reply to refresh. refresh runs fixData, which merges answers that
 * share a subId into one row and sorts the rows by orderId, then builds the adapter once and later
 * only hands it the rebuilt list.
 */
package com.selvezo.izhaohu.copd.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.adapter.EvaluateDetailAdapter;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.CopdAnswerInfo;
import com.selvezo.izhaohu.copd.json.CopdMarkInfo;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.util.DateFormatUtil;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 评估历史详情
 */
public class EvaluateDetailActivity extends HeaderActivity {

    /**
     * Set only from the intent; while it is null, onResume sends no request and the answer list
     * stays empty.
     */
    private CopdMarkInfo copdMarkInfo;
    /**
     * This is the list instance given to the adapter when it is built; fixData clears and refills
     * this same instance instead of replacing it.
     */
    private List<CopdAnswerInfo> copdAnswerInfos;
    private EvaluateDetailAdapter adapter;
    /**
     * Keyed by subId and holding the first answer seen for each question, whose optMemo collects
     * the text of later answers with the same subId.
     */
    private Map<String, CopdAnswerInfo> copdAnswerInfoMap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_detail);
        setTitle(R.string.evaluate_history_detail);
        // The outer bundle and the record inside it use the same key, which matches how
        // EvaluateHistoryActivity packs the tapped row.
        Bundle bundle = getIntent().getBundleExtra(Prefs.KEY_COPD_HISTORY);
        if (bundle != null) {
            copdMarkInfo = (CopdMarkInfo) bundle.getSerializable(Prefs.KEY_COPD_HISTORY);
            if (copdMarkInfo != null) {
                TextView name = findViewById(R.id.name);
                TextView score = findViewById(R.id.score);
                TextView date = findViewById(R.id.date);
                TextView message = findViewById(R.id.message);
                name.setText(copdMarkInfo.getName());
                score.setText(copdMarkInfo.getResult());

                // Creation time goes to milliseconds and back with pattern yyyy-MM-dd, which keeps only
                // the day; dashes then become slashes.
                String millis = DateFormatUtil.getMillisFromDate(copdMarkInfo.getCreationTime(), "yyyy-MM-dd") + "";
                date.setText(DateFormatUtil.getDateFromMillis(millis, "yyyy-MM-dd").replaceAll("-", "/"));
                String messageText = "";
                // Result types 4 to 7 share one message, while type 3 and any value outside 1 to 7
                // leave the message empty.
                switch (copdMarkInfo.getResultType()) {
                    case 1:
                        messageText = "建议尽速入院检查，确诊后定期填答我们的已确诊评估";
                        break;
                    case 2:
                        messageText = "评分结果不错哦,请继续保持";
                        break;
                    case 3:
                        messageText = "";
                        break;
                    case 4:
                        messageText = "请依医生指示用药，并维持良好生活习惯";
                        break;
                    case 5:
                        messageText = "请依医生指示用药，并维持良好生活习惯";
                        break;
                    case 6:
                        messageText = "请依医生指示用药，并维持良好生活习惯";
                        break;
                    case 7:
                        messageText = "请依医生指示用药，并维持良好生活习惯";
                        break;
                }
                message.setText(messageText);
            }
        }
    }

    private void refresh(List<CopdAnswerInfo> infoList) {
        fixData(infoList);
        // onResume requests again each time the screen comes back, so only the first reply builds
        // the RecyclerView; later replies reuse the adapter.
        if (adapter == null) {
            RecyclerView recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setNestedScrollingEnabled(false);
            adapter = new EvaluateDetailAdapter(this, copdAnswerInfos);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged(copdAnswerInfos);
        }
    }

    /**
     * 将同一题目的多个答案合并为一条，并按题目顺序排序
     */
    private void fixData(List<CopdAnswerInfo> infoList) {
        // Null or empty input changes nothing, so the rows shown before stay in place; on the very
        // first call copdAnswerInfos stays null and the adapter is built with null.
        if (infoList != null && infoList.size() > 0) {
            if (copdAnswerInfos == null) {
                copdAnswerInfos = new ArrayList<>();
            } else {
                copdAnswerInfos.clear();
            }
            if (copdAnswerInfoMap == null) {
                copdAnswerInfoMap = new HashMap<>();
            } else {
                copdAnswerInfoMap.clear();
            }
            // The answer objects in infoList are changed in place: the first answer for each subId
            // is stored in the map and keeps the merged text.
            for (int i = 0; i < infoList.size(); i++) {
                if (copdAnswerInfoMap.containsKey(infoList.get(i).getSubId())) {
                    String memo = !TextUtils.isEmpty(infoList.get(i).getOptMemo()) ? infoList.get(i).getOptMemo() : "";
                    String name = !TextUtils.isEmpty(infoList.get(i).getOptName()) ? infoList.get(i).getOptName() : "";
                    String tmp = memo + name;
                    // Worked example with subId 5: answer 1 (memo "", name "A") is stored as "A".
                    // Answer 2 (memo "", name "B") gives tmp "B" and a stored text "A" that is not
                    // empty, so the result is "A、B". If the stored text were empty and answer 2
                    // had memo "x", the result would be "xB".
                    String optMemo = !TextUtils.isEmpty(infoList.get(i).getOptMemo()) ?
                            (!TextUtils.isEmpty(copdAnswerInfoMap.get(infoList.get(i).getSubId()).getOptMemo()) ?
                                    copdAnswerInfoMap.get(infoList.get(i).getSubId()).getOptMemo() + (!TextUtils.isEmpty(tmp) ? "、" + tmp : "") :
                                    infoList.get(i).getOptMemo() + infoList.get(i).getOptName()) :
                            (!TextUtils.isEmpty(copdAnswerInfoMap.get(infoList.get(i).getSubId()).getOptMemo()) ?
                                    copdAnswerInfoMap.get(infoList.get(i).getSubId()).getOptMemo() + (!TextUtils.isEmpty(tmp) ? "、" + tmp : "") : infoList.get(i).getOptName());
                    copdAnswerInfoMap.get(infoList.get(i).getSubId()).setOptMemo(optMemo);
                } else {
                    // A first answer's optMemo becomes memo plus name, or the name alone when the
                    // memo is empty.
                    infoList.get(i).setOptMemo(TextUtils.isEmpty(infoList.get(i).getOptMemo()) ? infoList.get(i).getOptName() : (infoList.get(i).getOptMemo()+infoList.get(i).getOptName()));
                    copdAnswerInfoMap.put(infoList.get(i).getSubId(), infoList.get(i));
                }
            }
            // HashMap order is arbitrary, so only the sort below fixes the order shown on screen.
            for (Map.Entry<String, CopdAnswerInfo> stringCopdAnswerInfoEntry : copdAnswerInfoMap.entrySet()) {
                copdAnswerInfos.add(stringCopdAnswerInfoEntry.getValue());
            }
            Collections.sort(copdAnswerInfos, new Comparator<CopdAnswerInfo>() {
                @Override
                public int compare(CopdAnswerInfo o1, CopdAnswerInfo o2) {
                    // orderId is compared as a number, so 2 sorts before 10.
                    return Integer.valueOf(o1.getOrderId()).compareTo(o2.getOrderId());
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (copdMarkInfo != null) {
            // Each resume shows the dialog again; onMessage dismisses it on success or error.
            loading.show();
            TJProtocol.getInstance(App.getCtx()).getCopdAnswer(copdMarkInfo.getId());
        }
    }

    @Override
    public void onMessage(final ResponseInfo responseInfo) {
        super.onMessage(responseInfo);
        // Any successful reply dismisses the dialog before the command is checked, even if it is
        // not GET_COPDANSWER.
        if (responseInfo.getCode() == 0) {
            loading.dismiss();
            if (TJProtocol.GET_COPDANSWER.equals(responseInfo.getCmd())) {
                refresh(responseInfo.getCopdAnswerInfos());
            }
        } else {
            loading.dismiss();
            Toast(responseInfo.getError());
        }
    }
}
